package com.torbenix.ejoysdk.browser.channel;

import com.torbenix.ejoysdk.EjoyWebView;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * The page ↔ Lua channel: a page's notifyLua goes to Lua as a WEBVIEW_EVENT, and Lua's answer
 * (WEBVIEW_CALLBACK_JS) comes back to the page that asked.
 */
public class WebViewChannel {
    private static final String TAG = "WebViewChannel";
    private static final int JSARGS_EVENT = 0;
    private static final WebViewChannel sInstance = new WebViewChannel();

    public interface JSCallback {
        void jsCallback(String callbackId, String retval);
    }

    public static WebViewChannel instance() {
        return sInstance;
    }

    /**
     * Sends {url, item, args, cbid, ext:{web_hash}} to Lua. Lua answers with cb_id and the same
     * ext, and the hash names the page that gets the answer.
     */
    public JSONObject jsNotifyLua(JSCallback webView, String url, JSONObject item, JSONObject args, String callbackId) throws Exception {
        JSONObject ext = new JSONObject();
        ext.put("web_hash", String.valueOf(webView.hashCode()));
        JSONObject data = new JSONObject();
        data.put("url", url);
        data.put("item", item);
        data.put("args", args);
        data.put("cbid", callbackId);
        data.put("ext", ext);
        LogUtil.d(TAG, "jsNotifyLua: " + data);
        LuaCall.sendWebViewEvent(JSARGS_EVENT, data, null);
        return new JSONObject();
    }

    /**
     * Lua's answer to a notifyLua call; EjoyWebView delivers it to the page named by ext.web_hash.
     */
    public void callbackJS(JSONObject params) {
        EjoyWebView.callbackJS(params);
    }
}
