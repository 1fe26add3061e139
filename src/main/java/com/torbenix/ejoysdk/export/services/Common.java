/*
 * Forwards package, URL, screen cutout, album, config and WebView requests to Lua functions,
 * mostly in the ejoysdk module, through the inherited handler. Asynchronous calls take a callback
 * that unpacks element 0 of the JSONArray reply into onResult. Synchronous calls return the value
 * of syncInvoke directly. Every callback here drops the error code and message and calls an
 * argument-less onFailure, and an exception thrown by onResult is swallowed without reaching
 * onFailure.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common extends Service {
    public Common(ISDK handler) {
        super(handler);
    }

    /**
     * Calls async_get_pkg_info, while getPkgInfo below calls get_pkg_info synchronously and
     * returns the JSONObject itself.
     */
    public void asyncGetPkgInfo(AsyncGetPkgInfoCallback callback) {
        handler.invoke("ejoysdk", "async_get_pkg_info", callback);
    }

    public void asyncCanOpenUrl(String info, AsyncCanOpenUrlCallback callback) {
        handler.invoke("ejoysdk", "Sysinfo.async_can_open_url", info, callback);
    }

    public void cutoutAsync(CutoutAsyncCallback callback) {
        handler.invoke("ejoysdk", "Sysinfo.cutout_async", callback);
    }

    public void saveToAlbum(String url, boolean headers , SaveToAlbumAsyncCallback callback) {
        handler.invoke("ejoysdk", "save_to_album", url, headers, callback);
    }

    public void getConfig(String key, GetConfigCallback callback) {
        handler.invoke("native.modules.ejoysdk_config", "get_config", key, callback);
    }

    public JSONObject getPkgInfo() {
        return handler.syncInvoke("ejoysdk", "get_pkg_info", JSONObject.class);
    }

    public boolean canOpenUrl(String info) {
        // booleanValue() unboxes the result, so a null from syncInvoke throws
        // NullPointerException; supportSaveToAlbum below behaves the same.
        return handler.syncInvoke("ejoysdk", "Sysinfo.can_open_url", Boolean.class, info).booleanValue();
    }

    // 打开浏览器
    public void openBrowser(String url) {
        // No callback is passed, so the caller learns nothing about whether the URL was opened.
        handler.invoke("ejoysdk", "Sysinfo.open_url", url);
    }

    // 打开WebView
    public void openWebview(String url, JSONObject paramlst, JSONObject options, JsCallback callback, CloseCallback closeCallback) {
        // callback is a JsCallback, which is retained and can fire repeatedly. closeCallback is a
        // CloseCallback, which is not retained.
        handler.invoke("ejoysdk", "WebView.open", url, paramlst, options, callback, closeCallback);
    }

    public JSONObject cutout() {
        return handler.syncInvoke("ejoysdk", "Sysinfo.cutout", JSONObject.class);
    }

    public boolean supportSaveToAlbum() {
        return handler.syncInvoke("ejoysdk","support_save_to_album", Boolean.class).booleanValue();
    }

    public static abstract class AsyncGetPkgInfoCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject ret);

        public void onFailure() {
        }

        /**
         * optJSONObject(0) passes null when element 0 is missing or is not a JSON object, so
         * onResult must accept null.
         */
        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optJSONObject(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class AsyncCanOpenUrlCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean ret);

        public void onFailure() {
        }

        /**
         * optBoolean(0) gives false for a missing element, so an empty reply looks the same as a
         * URL that cannot be opened.
         */
        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optBoolean(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class SaveToAlbumAsyncCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject ret);

        public void onFailure() {
        }

        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optJSONObject(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class CutoutAsyncCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject ret);

        public void onFailure() {
        }

        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optJSONObject(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class JsCallback extends SdkCallback<JSONArray>{
        public abstract void onResult(String ret);

        public void onFailure() {
        }

        public final void onSuccess(JSONArray ret) {
            try {
                // optString(0) turns an empty reply into "" and a number such as 42 into "42".
                onResult(ret.optString(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return true;
        }
    }

    public static abstract class CloseCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(String ret);

        public void onFailure() {
        }

        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optString(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetConfigCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(String value);

        public void onFailure() {
        }

        /**
         * An empty reply and a config value of "" both reach onResult as "", so the two cannot be
         * told apart.
         */
        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optString(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }


}
