package com.torbenix.ejoysdk.browser;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.browser.channel.WebViewChannel;
import com.torbenix.ejoysdk.ejoylog.EjoyLog;
import com.torbenix.ejoysdk.utils.AlipayAuthResult;
import com.torbenix.ejoysdk.utils.AlipayAuthTask;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.JFUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.MimeTypeMapUtils;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 因为webview嵌套在dialogfragment里面，所以有什么窗口的打开事件需要传递给上级dialogfragment来处理
 */
public class BrowserWebView extends WebView implements WebViewChannel.JSCallback {
    /**
     * Name of the page-side function that receives asynchronous results; buildOnCallbackScript
     * puts it into both slots of CALL_JS_IF_METHOD_EXIST.
     */
    private static final String ON_CALLBACK_METHOD = "nativeCallback";
    private static final String TAG = "BrowserWebView";
    /**
     * Both %s get the same method name, so the call is skipped when the page lacks ejoysdk or that
     * method; callers append the arguments and the closing parenthesis, e.g. "if(ejoysdk &&
     * ejoysdk.nativeCallback) ejoysdk.nativeCallback(".
     */
    private static final String CALL_JS_IF_METHOD_EXIST = "if(ejoysdk && ejoysdk.%s) ejoysdk.%s(";
    /**
     * Needed only on the loadUrl path of callJSExecutor, which runs scripts as javascript: URLs
     * below KitKat.
     */
    private static final String JS_PREFIX = "javascript:";
    /**
     * Request code for the picker started in openFileChooserActivity; the host must route results
     * with this code to onFileChooserActivityClose, or the pending page callback gets no value.
     */
    public final static int FILE_CHOOSER_RESULT_CODE = 10001;
    /**
     * 事件常量
     */
    private static int JSARGS_EVENT;
    /**
     * Event codes for LuaCall.sendWebViewEvent: CLOSE_EVENT is sent by sendCloseBrowserEvent and
     * URL_REDIRECT on every page start; JSARGS_EVENT above has no initializer and so holds 0.
     */
    private static int CLOSE_EVENT = 1;
    private static int URL_REDIRECT = 2;

    /**
     * Set only in the two-argument constructor, which every other constructor reaches;
     * initSettings reads it, so it is assigned before initSettings runs.
     */
    private Context mCtx;
    /**
     * Null when the view is built through the one- or two-argument constructors; then closeBrowser
     * does nothing and the file picker is started from mCtx if that is an Activity.
     */
    private BrowserDialogFragment dialogFragment;
    /**
     * Each chooser entry point sets one of these two callbacks and clears the other, so
     * onFileChooserActivityClose answers only the chooser that opened last.
     */
    private ValueCallback<Uri[]> mordernFilePathCallback;
    private ValueCallback<Uri> legacyFilePathValueCallback;

    /**
     * Both start as objects parsed from "{}" and are replaced by the setters; injection items
     * looked up by URL gate the JS bridge and decide transparency, startup data and the "item"
     * sent to Lua.
     */
    private BrowserInjection injection = null;
    private BrowserOption option = null;
    private BrowserStat stat;

    /**
     * 是否支持透明
     */
    protected boolean transparentable = false;
    /**
     * Reset in onPageStarted and set by the error callbacks; onPageFinished reads it to choose
     * fallback and passes it to the stats.
     */
    private boolean hasError = false;
    /**
     * Mirrors the last color given to the overridden setBackgroundColor, so getBackgroundColor can
     * report it.
     */
    private int backgroundColor = Color.WHITE;

    /**
     * Assigned only by the five-argument constructor; it is null for views built any other way.
     */
    private MutableContextWrapper mMutableContextWrapper;

    public MutableContextWrapper getMutableContextWrapper() {
        return mMutableContextWrapper;
    }

    public BrowserWebView(Context context) {
        this(context, null);
    }

    /**
     * Runs the full setup through the four-argument constructor first, then keeps the wrapper for
     * getMutableContextWrapper.
     */
    public BrowserWebView(Context context, MutableContextWrapper mutableContextWrapper, BrowserDialogFragment browserDialogFragment, boolean transparentable, String argsData) {
        this(context, browserDialogFragment, transparentable, argsData);
        this.mMutableContextWrapper = mutableContextWrapper;
    }

    /**
     * Uses the fragment's Activity as the view's context, so the context comes from the fragment
     * at construction time.
     */
    public BrowserWebView(BrowserDialogFragment browserDialogFragment, boolean transparentable, String argsData) {
        this(browserDialogFragment.getActivity(), browserDialogFragment, transparentable, argsData);
    }

    /**
     * Chains to this(context) and on to the two-argument constructor, so settings and clients
     * exist before the fragment, close data and transparency are stored.
     */
    public BrowserWebView(Context context, BrowserDialogFragment browserDialogFragment, boolean transparentable, String argsData) {
        this(context);
        this.transparentable = true;
        this.dialogFragment = browserDialogFragment;
        this.closeEventData = argsData;
        this.transparentable = transparentable;
        // A transparent view starts hidden and stays so until onPageFinished sets it VISIBLE.
        if (transparentable) {
            setBackgroundColor(Color.TRANSPARENT);
            setVisibility(INVISIBLE);
        }
    }

    public BrowserWebView(Context context, AttributeSet attributeSet) {
        // Every constructor ends up here, and the order matters: mCtx must be set before
        // initSettings builds the user agent, and the listener list must exist before any client
        // callback loops over it.
        super(context, attributeSet);

        this.mCtx = context;
        this.injection = new BrowserInjection("{}");
        this.option = new BrowserOption("{}");
        this.onPageStatusChangeListeners = new ArrayList<>(3);
        this.stat = new BrowserStat();

        this.initSettings();
        this.initWebViewClient();
        this.initWebChromeClient();
        this.initWebviewAttribute();

        // setAcceptThirdPartyCookies exists from API 21, so older devices keep the default cookie
        // policy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // 接受第三方cookie
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        // WebView.setWebContentsDebuggingEnabled is static, so this flag applies to every WebView
        // in the process, not just this one.
        setWebviewDebugEnable(EjoyLog.ejoysdkDebuggable);
    }
    // setWebContentsDebuggingEnabled 4.4开始支持
    private void setWebviewDebugEnable(boolean isDebug) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(isDebug);
        }
    }

    /**
     * Takes effect on the next URL lookup, including bridge permission checks and transparency on
     * the next page start.
     */
    public void setInjection(BrowserInjection browserInjection) {
        this.injection = browserInjection;
    }

    /**
     * Also switches statistics on or off from the option's statOpen, so replacing the option
     * changes stats collection straight away.
     */
    public void setOption(BrowserOption browserOption) {
        this.option = browserOption;
        this.stat.setAllowStat(this.option.statOpen);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {

        LogUtil.i(TAG, "initSettings");
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        // Uses hardware layers from KitKat and software layers below it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The user agent is the system one followed by the fixed tag in the format, the package
        // name plus "Client" and the app version name; any failure is logged and the default user
        // agent stays.
        try {
            String UA = DeviceInfoUtil.getUserAgentSync(mCtx);

            String newUserAgent = String.format("%s AliApp(HYSDK/%s) %sClient/%s",
                    UA,
                    "2.9.9",
                    mCtx.getPackageName(),
                    DeviceInfoUtil.getAppVersionName(mCtx));
            settings.setUserAgentString(newUserAgent);
            LogUtil.i(TAG, "userAgent:" + settings.getUserAgentString());

        } catch (Throwable t) {
            LogUtil.e(TAG, t.getMessage());
        }
    }

    /**
     * The script reads performance.timing after load and logs JSON prefixed with
     * "ejoy_webview_stat:"; wt is loadEventEnd minus navigationStart and ct is connectEnd minus
     * connectStart; onConsoleMessage catches that prefix and hands the rest to stat.performance.
     */
    private void statPerformanceWithJs(WebView webView, long startTime) {
        // js在文档加载完成后输出耗时
        String script = String.format("var ep = new Object;ep.start_time = %s;ep.nav_type = performance.navigation.type;" +
                "var timing = performance.timing;ep.ts = timing.navigationStart;ep.ts0 = timing.responseEnd;ep.ts1 = timing.domInteractive;ep.ts2 = timing.domComplete;ep.wt = timing.loadEventEnd - timing.navigationStart; ep.ct = timing.connectEnd  - timing.connectStart;" +
                "ep.url= location.href;console.log('ejoy_webview_stat:'+JSON.stringify(ep));", startTime);
        this.callJS(script);
    }

    private void initWebViewClient() {
        this.setWebViewClient(
                new WebViewClient() {
                    // Holds URLs from onLoadResource that have a known MIME type; an error is
                    // reported only if its URL can be removed from here, so each URL is reported
                    // at most once, and the set is emptied at every onPageFinished.
                    public HashSet<String> resources = new HashSet<>();

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        Context context = webView.getContext();

                        // 自定义scheme的跳转
                        final String PARSE_URI_SCHEME = "intent://";
                        if (url.startsWith(PARSE_URI_SCHEME)) {
                            try {
                                LogUtil.i(TAG, "处理自定义scheme-->" + url);
                                // Parsing can throw on a malformed URI; the catch below logs it
                                // and the URL is still consumed.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory("android.intent.category.BROWSABLE");
                                // Clearing the component and selector, together with the BROWSABLE
                                // category, lets only activities that match the action, data and
                                // category resolve, not a component named inside the URL.
                                intent.setComponent(null);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    intent.setSelector(null);
                                }

                                // Starts the activity only if at least one match exists; otherwise
                                // nothing opens, but returning true still keeps the WebView from
                                // loading the intent URL.
                                List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, 0);
                                if (resolves.size() > 0) {
                                    context.startActivity(intent);
                                }

                            } catch (Throwable e) {
                                LogUtil.e(TAG, "shouldOverrideUrlLoading error=" + e.getMessage());
                            }
                            return true;
                        } else if (!url.startsWith("http")) {
                            try {
                                LogUtil.i(TAG, "处理自定义scheme-->" + url);
                                Intent selfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // NEW_TASK lets startActivity work when the view's context is not
                                // an Activity, such as a MutableContextWrapper.
                                selfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(selfIntent);

                            } catch (Throwable e) {
                                LogUtil.e(TAG, "shouldOverrideUrlLoading error=" + e.getMessage());
                            }
                            return true;
                        } else {
                            // 默认处理
                            return super.shouldOverrideUrlLoading(webView, url);
                        }

                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Clears the previous page's error so the fallback check in onPageFinished
                        // sees only errors of this load.
                        hasError = false;
                        // Lua gets a URL_REDIRECT event with the URL and matched injection item
                        // for every page start, redirects included.
                        jsUrlRedirectNotifyLua(url, new JSONObject());
                        // 检查url透明配置
                        if (isUrlTransparentable(url)) {
                            setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            setBackgroundColor(Color.WHITE);
                        }

                        // Listeners get every start in the order they were added; a listener added
                        // twice is not possible, as addOnPageChangeStatusListener drops
                        // duplicates.
                        for (onPageStatusChangeListener listener : onPageStatusChangeListeners) {
                            listener.onStarted(url);
                        }

                        // Records the load start that onUrlLoaded later turns into startTime.
                        stat.onUrlLoad(url);
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        // Shows the view on any finish, also after an error, which ends the hidden
                        // start of transparent views.
                        setVisibility(View.VISIBLE);
                        for (onPageStatusChangeListener listener : onPageStatusChangeListeners) {
                            listener.onFinished(url);
                        }
                        // Fallback and performance stats run only when the stats return a positive
                        // start time for this URL.
                        long startTime = stat.onUrlLoaded(url, hasError);
                        if (startTime > 0) {
                            // 自动fallback
                            if (hasError && !TextUtils.isEmpty(option.fallbackUrl) && !url.equalsIgnoreCase(option.fallbackUrl) && url.startsWith("file://")) {
                                LogUtil.i(TAG, "url fallback: " + option.fallbackUrl);
                                loadUrl(option.fallbackUrl);
                            }
                            // 开启性能统计
                            if (option.statPerformance) {
                                statPerformanceWithJs(webView, startTime);
                            }
                        }
                        // Resets resource tracking so later error stats count only the next page's
                        // resources.
                        resources.clear();
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        // 只有主页面出错才算加载失败
                        if (request.isForMainFrame()) {
                            // Only a main-frame HTTP error counts as a failed page, so a
                            // sub-resource 404 does not trigger fallback.
                            hasError = true;
                        }

                        String url = request.getUrl().toString();
                        // Reports the HTTP status only for tracked resources when error stats are
                        // on; the remove call makes repeats of the same URL silent.
                        if (option.statError && resources.remove(url)) {
                            stat.statResource(view.getUrl(), url, errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
                        }
                    }

                    @Override
                    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                        // This older callback sets the error flag, whitens the background and
                        // tells the listeners without checking for a main frame.
                        hasError = true;
                        setBackgroundColor(Color.WHITE);
                        for (onPageStatusChangeListener listener : onPageStatusChangeListeners) {
                            listener.onError(failingUrl);
                        }

                        if (option.statError && resources.remove(failingUrl)) {
                            stat.statResource(webView.getUrl(), failingUrl, errorCode, description);
                        }
                    }

                    @SuppressLint("NewApi")
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                        // Like the HTTP error path, only a main-frame failure marks the page as
                        // failed.
                        if (request.isForMainFrame()) {
                            hasError = true;
                        }
                        String url = request.getUrl().toString();
                        if (option.statError && resources.remove(url)) {
                            stat.statResource(webView.getUrl(), url, error.getErrorCode(), error.getDescription().toString());
                        }
                        // 5.0以上，作为主页面才显示error
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // From API 21, sub-frame errors end here, after stats but before the
                            // white background and listener onError.
                            if (request.isForMainFrame() == false) {
                                return;
                            }
                        }
                        setBackgroundColor(Color.WHITE);
                        for (onPageStatusChangeListener listener : onPageStatusChangeListeners) {
                            listener.onError(url);
                        }
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Passes every request through unchanged.
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        // Only URLs for which MimeTypeMapUtils returns a non-empty type are
                        // tracked, so error stats cover those resources only.
                        String mimeType = MimeTypeMapUtils.getMimeTypeFromUrl(url);
                        if (!TextUtils.isEmpty(mimeType)) {
                            resources.add(url);
                        }
                    }

                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        // Uploads a crash event with the current URL before deciding who handles
                        // the dead renderer.
                        if(!TextUtils.isEmpty(getUrl())) {
                            Map<String, String> params = new HashMap<>();
                            params.put("url",getUrl());
                            JFUtil.uploadEvent("sdk.lua.action","ejoy_webview_render_crash",params);
                        }
                        // A registered listener's return value decides; otherwise super is used,
                        // whose default false makes the system end the app process.
                        if (view instanceof BrowserWebView) {
                            if (renderProcessGoneListener != null) {
                                return renderProcessGoneListener.onRenderProcessGone(view, detail);
                            }
                        }
                        return super.onRenderProcessGone(view, detail);
                    }
                }
        );
    }

    private void initWebviewAttribute() {
        // 移除WebView中的控件interface
        this.removeJavascriptInterface("searchBoxJavaBridge_");
        this.removeJavascriptInterface("accessibility");
        this.removeJavascriptInterface("accessibilityTraversal");

        LogUtil.d(TAG, "initWebviewAttribute remove weview searchBoxJavaBridge, accessibility, accessibilityTraversal");
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("file://") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 本地页面不开放跨域访问
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowContentAccess(true);
            getSettings().setAllowFileAccess(true);
        }
        super.loadUrl(url);
    }


    // ----- region 页面跳转 -----
    private boolean isUrlTransparentable(String url) {
        // Both the view flag and the injection item's "transparent" value must be true; e.g. a
        // matched item with {"transparent":true} on a non-transparent view still gives false.
        if (!this.transparentable) {
            return false;
        }
        JSONObject matchItem = injection.getItemByUrl(url);
        if (matchItem == null) {
            return false;
        }
        return matchItem.optBoolean("transparent", false);
    }

    // ------ region 页面状态监听 -----
    private List<onPageStatusChangeListener> onPageStatusChangeListeners;


    /**
     * Callbacks run on whichever thread the WebViewClient uses, in the order the listeners were
     * added.
     */
    public interface onPageStatusChangeListener {
        void onStarted(String currentUrl);

        void onFinished(String currentUrl);

        void onError(String failingUrl);
    }

    /**
     * onReceivedTitle delivers titles only to listeners that implement this sub-interface.
     */
    public interface PageChangeListener extends onPageStatusChangeListener {
        void onTitleChanged(String title);
    }

    /**
     * Adds to the list rather than replacing earlier listeners.
     */
    public void setOnPageChangeStatusListener(onPageStatusChangeListener listener) {
        this.addOnPageChangeStatusListener(listener);
    }

    public void addOnPageChangeStatusListener(onPageStatusChangeListener listener) {
        // Duplicates are checked with equals, so the same listener is never called twice per
        // event.
        if (this.onPageStatusChangeListeners.contains(listener) == false) {
            this.onPageStatusChangeListeners.add(listener);
        }
    }

    public interface RenderProcessGoneListener {
        boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) ;
    }


    /**
     * Consulted only when the renderer dies; with none set, the default handling of
     * onRenderProcessGone applies.
     */
    private RenderProcessGoneListener renderProcessGoneListener;

    public void setRenderProcessGoneListener(RenderProcessGoneListener listener) {
        this.renderProcessGoneListener = listener;
    }




    /**
     * Affects only later isUrlTransparentable checks, not the background already set.
     */
    public void setTransparentable(boolean transparentable) {
        this.transparentable = transparentable;
    }

    public interface WebViewJSNativeActionListener {
        void onWebViewJSNativeAction(WebView webView, JSONObject args);
    }

    /**
     * Receives args from the "floaterNativeAction" bridge call; with none set, those calls do
     * nothing.
     */
    private WebViewJSNativeActionListener webViewJSNativeActionListener;

    public void setWebViewJSNativeActionListener(WebViewJSNativeActionListener listener) {
        this.webViewJSNativeActionListener = listener;
    }

    /**
     * Builds {"retval":...,"error":...}; org.json drops a key whose value is null, so retval {}
     * with error null gives {"retval":{}}.
     */
    public static String createJsPromptText(JSONObject retval, String error) {
        JSONObject object = new JSONObject();
        try {
            object.put("retval", retval);
            object.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Stores retval as a JSON string, so structured text passed here reaches the page as an
     * escaped string, not a nested object.
     */
    public static String createJsPromptText(String retval, String error) {
        JSONObject object = new JSONObject();
        try {
            object.put("retval", retval);
            object.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    // ------- region :   支持与原生交互 ------
    public void initWebChromeClient() {
        this.setWebChromeClient(
                new WebChromeClient() {

                    // Kept from onShowCustomView so onHideCustomView can tell the WebView the
                    // full-screen view is gone.
                    private CustomViewCallback mCustomViewCallback;

                    @Override
                    public void onReceivedTitle(WebView webView, String title) {
                        // Only listeners that implement PageChangeListener get titles; the rest
                        // are skipped.
                        for (onPageStatusChangeListener listener : onPageStatusChangeListeners) {
                            if (listener instanceof PageChangeListener) {
                                ((PageChangeListener) listener).onTitleChanged(title);
                            }
                        }
                    }

                    @Override
                    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
                        if (message.startsWith("jsinterface://")) {
                            if (injection.getItemByUrl(url) == null && !url.startsWith("file://")) {
                                result.confirm(createJsPromptText("", "not allow in current domain"));
                                return true;
                            }

                            final JSONObject retval;
                            String error = null;
                            String name;
                            JSONObject args;
                            String callbackId;
                            try {
                                // "name" is required (getString throws and the page gets the parse
                                // error), "args" may be missing (null) and "id" defaults to "".
                                JSONObject params = new JSONObject(defaultValue);
                                name = params.getString("name");
                                args = params.optJSONObject("args");
                                callbackId = params.optString("id");

                            } catch (JSONException e) {
                                result.confirm(createJsPromptText("", e.toString()));
                                return true;
                            }

                            try {
                                // Synchronous methods return their data here; asynchronous ones
                                // return an empty object and answer later through jsCallback with
                                // the same id.
                                retval = jsMethodDispatch(name, url, args, callbackId);
                                result.confirm(createJsPromptText(retval, error));

                            } catch (Exception e) {
                                error = e.toString();
                                // The cast picks the JSONObject overload, and the null retval is
                                // dropped, so the page gets only the error text.
                                result.confirm(createJsPromptText((JSONObject) null, error));
                            }
                            return true;
                        } else {
                            // Prompts without the bridge prefix get the normal dialog handling.
                            return super.onJsPrompt(webView, url, message, defaultValue, result);
                        }
                    }

                    /**
                     *  配合android web file picker下使用
                     */
                    public void openFileChooser(ValueCallback valueCallback, String acceptType) {


                        BrowserWebView.this.legacyFilePathValueCallback = valueCallback;
                        BrowserWebView.this.mordernFilePathCallback = null;
                        BrowserWebView.this.openFileChooserActivity(!TextUtils.isEmpty(acceptType) ? new String[]{acceptType} : null);
                    }

                    /**
                     *  旧版文件选择回调
                     */
                    public void openFileChooser(ValueCallback<Uri> uriValueCallback, String acceptType, String capture) {
                        BrowserWebView.this.legacyFilePathValueCallback = uriValueCallback;
                        BrowserWebView.this.mordernFilePathCallback = null;
                        BrowserWebView.this.openFileChooserActivity(!TextUtils.isEmpty(acceptType) ? new String[]{acceptType} : null);
                    }

                    /**
                     * 配合android web file picker下使用
                     */
                    @SuppressLint("NewApi")
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                        BrowserWebView.this.legacyFilePathValueCallback = null;
                        BrowserWebView.this.mordernFilePathCallback = filePathCallback;
                        // Returning true tells the WebView the callback will be answered later,
                        // through onFileChooserActivityClose.
                        BrowserWebView.this.openFileChooserActivity(fileChooserParams != null ? fileChooserParams.getAcceptTypes() : null);

                        return true;
                    }

                    @Override
                    public void onShowCustomView(View view, CustomViewCallback cb) {
                        // A null view is ignored, and no callback is stored.
                        if (view == null) {
                            return;
                        }

                        // The fragment shows the full-screen view; super is called afterwards in
                        // both the show and hide paths.
                        if (null != BrowserWebView.this.dialogFragment) {
                            BrowserWebView.this.dialogFragment.onWebViewShowCustomView(view);
                        }

                        mCustomViewCallback = cb;
                        super.onShowCustomView(view, cb);
                    }

                    @Override
                    public void onHideCustomView() {
                        // Tells the WebView first, then lets the fragment remove the full-screen
                        // view.
                        if (null != mCustomViewCallback) {
                            mCustomViewCallback.onCustomViewHidden();
                        }
                        if (null != BrowserWebView.this.dialogFragment) {
                            BrowserWebView.this.dialogFragment.onWebViewHideCustomView();
                        }
                        super.onHideCustomView();
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        String message = consoleMessage.message();
                        final String ejoyStats = "ejoy_webview_stat:"; // 需要同时打开performance
                        // Only messages with the stats prefix go to stat.performance; every
                        // message still goes on to the default handling.
                        if (!TextUtils.isEmpty(message) && message.startsWith(ejoyStats)) {
                            String data = message.substring(ejoyStats.length());
                            stat.performance(data);
                        }

                        return super.onConsoleMessage(consoleMessage);
                    }

                }
        );
    }

    private void openFileChooserActivity(String[] acceptedTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, (acceptedTypes == null || (acceptedTypes.length <= 0) || (acceptedTypes.length == 1 && TextUtils.isEmpty(acceptedTypes[0]))) ? new String[]{"*/*"} : acceptedTypes);

        // Starting from the fragment sends the result to the fragment; without one, an Activity
        // context is used, and with neither nothing is started.
        if (dialogFragment != null) {
            dialogFragment.startActivityForResult(Intent.createChooser(intent, ""), BrowserWebView.FILE_CHOOSER_RESULT_CODE);

        } else if (mCtx instanceof Activity){
            ((Activity) mCtx).startActivityForResult(Intent.createChooser(intent, ""), BrowserWebView.FILE_CHOOSER_RESULT_CODE);
        }
    }


    /**
     * Must be called by the host with the picker result; both branches are checked, but at most
     * one callback is set at a time.
     */
    public void onFileChooserActivityClose(int resultCode, Intent intent) {
        // 新的处理
        if (mordernFilePathCallback != null) {
            // A cancelled or failed pick answers null, which the WebView treats as no file chosen.
            if (resultCode != Activity.RESULT_OK) {
                mordernFilePathCallback.onReceiveValue(null);
            } else {
                Uri[] results = null;
                // A single pick comes in getData; multiple picks come as ClipData, e.g. three
                // selected images give a three-item array; with neither, null is passed.
                Uri uri = intent.getData();
                if (uri != null) {
                    results = new Uri[]{uri};
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ClipData data = intent.getClipData();
                    if (data != null) {
                        results = new Uri[data.getItemCount()];
                        for (int i = 0; i < data.getItemCount(); i++) {
                            Uri dataUri = data.getItemAt(i).getUri();
                            results[i] = dataUri;
                        }
                    }
                }
                mordernFilePathCallback.onReceiveValue(results);
            }
        }
        // 旧版回调的处理
        if (legacyFilePathValueCallback != null) {
            // The legacy callback accepts one Uri, so only getData is used and ClipData is
            // ignored.
            if (resultCode != Activity.RESULT_OK) {
                legacyFilePathValueCallback.onReceiveValue(null);
            } else {
                Uri uri = intent.getData();
                legacyFilePathValueCallback.onReceiveValue(uri);
            }
        }
    }


    /**
     * Only dismisses the fragment's dialog; nothing is sent to Lua here.
     */
    public void closeBrowser() {
        if (null == this.dialogFragment) {
            return;
        }

        // 这里关闭
        Dialog dialog = this.dialogFragment.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Holds the argsData given at construction and sent back to Lua as "args" when the browser
     * closes.
     */
    private String closeEventData = "";

    public void sendCloseBrowserEvent() {
        // Uses the current page URL, which may be null before any page loads.
        sendCloseBrowserEvent(this.getUrl(), this.closeEventData);
    }

    /**
     * Sends {"url":...,"type":"close","args":...} with CLOSE_EVENT; static so it can run without a
     * live view.
     */
    public static void sendCloseBrowserEvent(String url, String args) {
        JSONObject data = new JSONObject();
        try {
            data.put("url", url);
            data.put("type", "close");
            data.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCall.sendWebViewEvent(CLOSE_EVENT, data, null);
    }

    /**
     * Prefers the fragment's Activity, then its attached Activity, then mCtx if it is an Activity;
     * returns null if none applies.
     */
    private Activity getActivity() {
        Activity activity = null;
        if (dialogFragment != null) {
            activity = dialogFragment.getActivity();
            if (activity == null && dialogFragment instanceof BrowserDialogFragment) {
                activity = dialogFragment.getAttachActivity();
            }

        }

        // 容错
        if (activity == null && mCtx instanceof Activity) {
            activity = (Activity) mCtx;
        }
        return activity;
    }


    /**
     * Unknown names throw, and onJsPrompt returns that as the error text; enableDebug and the
     * action calls return an empty object.
     */
    private JSONObject jsMethodDispatch(String name, final String url, final JSONObject args, final String callbackId) throws Exception {
        JSONObject retval = new JSONObject();
        switch (name) {
            case "closeBrowser":
                retval = jsCloseBrowser();
                break;
            case "transparentBackground":
                retval = jsTransparentBackground(url);
                break;
            case "notifyLua":
                // Delegated to the shared channel, which gets this view as the callback target for
                // the later jsCallback.
                retval = WebViewChannel.instance().jsNotifyLua(this, url, injection.getItemByUrl(url), args, callbackId);
                break;
            case "getStartupData":
                retval = jsGetStartupData(url);
                break;
            case "enableDebug":
                // Turns on remote debugging for every WebView in the process until it is switched
                // off again.
                setWebviewDebugEnable(true);
                break;
            case "nativeAction":
                jsClientAction(args);
                break;
            case "floaterNativeAction":
                jsClientFloaterAction(args);
                break;
            case "alipayAuth":
                // A missing key or null args throws, and the page gets the exception text as its
                // prompt error.
                final String info = args.getString("oauthInfo");
                // Runs the blocking auth on a network thread and returns the result with
                // jsCallback, whose callJS moves back to the main thread.
                TaskPool.postNetworkTaskHigh(new Runnable() {
                    @Override
                    public void run() {
                        String result = createJsPromptText(AlipayAuthTask.auth(getActivity(), info, true), "");
                        jsCallback(callbackId, result);
                    }
                });
                break;

            case "alipayAuthV2":
                final String authInfo = args.getString("authInfo");

                TaskPool.postNetworkTaskHigh(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> result = AlipayAuthTask.authV2(getActivity(), authInfo, true);
                        // Wraps the result map and stores its string form as retval, so the page
                        // gets it as a string inside the JSON.
                        String alipayResult = createJsPromptText(new AlipayAuthResult(result, true).toString(), "");
                        jsCallback(callbackId, alipayResult);
                    }
                });
                break;
            default:
                throw new Exception("Not Support native function name");
        }
        return retval;
    }

    @Override
    public void jsCallback(String callbackId, String retval) {
        this.callJS(buildOnCallbackScript(callbackId, retval));

    }

    private String buildOnCallbackScript(String callbackId, String retval) {
        // E.g. id "12" and retval {"error":""} give if(ejoysdk && ejoysdk.nativeCallback)
        // ejoysdk.nativeCallback(12,{"error":""}).
        return String.format(CALL_JS_IF_METHOD_EXIST, ON_CALLBACK_METHOD, ON_CALLBACK_METHOD) +
                toJsCallbackId(callbackId) + "," + retval + ")";
    }

    private static String toJsCallbackId(String callbackId) {
        // Numeric ids such as "12" or "-3.5" stay bare numbers; anything else, the "" default
        // included, goes in as a quoted JS string.
        if (callbackId != null && callbackId.matches("-?\\d+(\\.\\d+)?")) {
            return callbackId;
        }
        return JSONObject.quote(callbackId);
    }

    /**
     * 执行js脚本，非主线程调用时切换到主线程执行
     */
    public void callJS(final String method) {
        this.callJS(method, null);
    }

    public void callJS(final String method, final ValueCallback callback) {
        LogUtil.i(TAG, "callJS script=" + method);

        // Runs at once on the main thread; any other thread posts to the view's queue, because
        // WebView calls must happen on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.callJSExecutor(method, callback);
        } else {
            this.post(new Runnable() {
                public void run() {
                    BrowserWebView.this.callJSExecutor(method, callback);
                }
            });
        }

    }

    @Override
    public void setBackgroundColor(int color) {
        // Every color change, including those in page callbacks, goes through here so the stored
        // field stays current.
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    private void callJSExecutor(String script, final ValueCallback callback) {
        final int CALL_JS_WAY_LOADURL = 0;
        final int CALL_JS_WAY_EVALUATE_JS = 1;
        // Below KitKat the script runs as a javascript: URL and the callback is never called; from
        // KitKat evaluateJavascript passes it the result.
        final int CALL_JS_WAY = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? CALL_JS_WAY_LOADURL : CALL_JS_WAY_EVALUATE_JS;

        try {
            switch (CALL_JS_WAY) {

                case CALL_JS_WAY_LOADURL:
                    try {
                        // Adds the prefix only when missing, so callers may pass either form.
                        if (!script.startsWith(JS_PREFIX)) {
                            script = JS_PREFIX + script;
                        }

                        LogUtil.i(TAG, "loadUrl:" + script);
                        this.loadUrl(script);

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;

                case CALL_JS_WAY_EVALUATE_JS:
                    LogUtil.i(TAG, "evaluateJavascript:" + script);
                    evaluateJavascript(script, callback);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns an empty object when no item matches; otherwise the item's "startupData", which is
     * null when absent, so the page then gets "{}".
     */
    private JSONObject jsGetStartupData(final String url) throws Exception {
        JSONObject retval = new JSONObject();
        JSONObject matchItem = injection.getItemByUrl(url);
        if (matchItem == null) {
            return retval;
        }
        retval = matchItem.optJSONObject("startupData");
        return retval;
    }

    /**
     * Returns an empty object so the prompt has a result even though the dialog may be closing.
     */
    private JSONObject jsCloseBrowser() throws Exception {
        closeBrowser();
        return new JSONObject();
    }

    /**
     * Sends url, matched item, args and callback id to Lua with JSARGS_EVENT and returns an empty
     * object at once.
     */
    private JSONObject jsNotifyLua(final String url, final JSONObject args, final String callbackId) throws Exception {
        JSONObject data = new JSONObject();
        try {
            data.put("url", url);
            data.put("item", injection.getItemByUrl(url));
            data.put("args", args);
            data.put("cbid", callbackId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCall.sendWebViewEvent(JSARGS_EVENT, data, null);
        return new JSONObject();
    }


    /**
     * Each key of args is an action; only "showCloseButton" is handled, e.g.
     * {"showCloseButton":true} sets hideCloseBtn to false and shows the nav bar's close button,
     * and other keys are ignored.
     */
    private void jsClientAction(final JSONObject args) {
        String action;
        if (args == null || args.length() <= 0) {
            return;
        }

        Iterator<String> it = args.keys();
        while (it.hasNext()) {
            action = it.next();
            switch (action) {
                case "showCloseButton":
                    boolean show = args.optBoolean(action, false);
                    if (dialogFragment != null) {
                        // The option changes even when the nav bar is null, so it still holds the
                        // page's choice.
                        dialogFragment.getOption().hideCloseBtn = !show;
                        if (dialogFragment.getNavBar() != null) {
                            dialogFragment.getNavBar().showCloseBtn(show);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Hands the raw args to the listener.
     */
    private void jsClientFloaterAction(final JSONObject args) {
        if (webViewJSNativeActionListener != null) {
            webViewJSNativeActionListener.onWebViewJSNativeAction(this, args);
        }
    }

    /**
     * With no matching item, org.json drops the null "item" key; failures are only printed, so
     * page start goes on.
     */
    private void jsUrlRedirectNotifyLua(String url, JSONObject args) {
        JSONObject data = new JSONObject();
        try {
            data.put("url", url);
            data.put("item", injection.getItemByUrl(url));
            data.put("args", args);
            LuaCall.sendWebViewEvent(URL_REDIRECT, data, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same rule as onPageStarted on demand and returns {"transparentable":true|false}
     * to the page.
     */
    private JSONObject jsTransparentBackground(final String url) throws Exception {
        boolean transparentable = isUrlTransparentable(url);
        if (transparentable) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(Color.WHITE);
        }

        JSONObject retval = new JSONObject();
        retval.put("transparentable", transparentable);
        return retval;
    }
}
