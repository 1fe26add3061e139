/*
 * Builds a draggable floating panel around a BrowserWebView, with a centered spinner and a compact
 * navbar pinned top-right, and reacts to the web view's page and script callbacks. The close
 * button's visibility follows page state: options can hide it only once a page has loaded, and a
 * five-second timer shows it if loading stalls. setOptions supplies the injected script, the drag
 * flag, the injection and the browser options. Page start, finish and error events then drive the
 * spinner, the timer and script injection on the main thread.
 */
package com.torbenix.ejoysdk.browser.floater;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.browser.BrowserCompactNavbar;
import com.torbenix.ejoysdk.browser.BrowserInjection;
import com.torbenix.ejoysdk.browser.BrowserNavbar;
import com.torbenix.ejoysdk.browser.BrowserOption;
import com.torbenix.ejoysdk.browser.BrowserUtils;
import com.torbenix.ejoysdk.browser.BrowserWebView;
import com.torbenix.ejoysdk.floater.view.DragableWindowView;

import java.util.Iterator;

import org.json.JSONObject;

public class FloatBrowserView extends DragableWindowView implements BrowserWebView.onPageStatusChangeListener, BrowserWebView.WebViewJSNativeActionListener {

    private FrameLayout contentLayout;
    private String injectJs;
    private BrowserInjection injection = null;
    private BrowserOption option = null;
    protected BrowserWebView webview;
    private ProgressBar progressBar = null;
    private BrowserNavbar navbar = null;
    /**
     * Bound to the main looper, so the delayed close-button task runs on the UI thread whichever
     * thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean pageDidLoaded = false;
    private boolean pageLoadErr = false;
    /**
     * Shows the close button unless options hide it and a page has finished loading; for example,
     * hideCloseBtn true with pageDidLoaded false still shows it, so a stalled page can be closed.
     */
    private Runnable pageFinishedTask =  new Runnable() {
        @Override
        public void run() {
            if (navbar != null) {
                navbar.showCloseBtn( option == null || !option.hideCloseBtn || !pageDidLoaded);
            }
        }
    };


    @SuppressWarnings("deprecation")
    public FloatBrowserView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, then added with explicit MATCH_PARENT params so the layout
        // fills this window.
        contentLayout = (FrameLayout) inflater.inflate(R.layout.ejoysdk_float_browser_layout, null);
        this.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        webview = (BrowserWebView) contentLayout.findViewById(R.id.window_wv);
        webview.setOnPageChangeStatusListener(this);
        webview.setWebViewJSNativeActionListener(this);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        contentLayout.addView(progressBar);
        // The context must be an Activity; any other Context fails this cast.
        navbar = new BrowserCompactNavbar(((Activity) context), null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        int margin = BrowserUtils.dp2px(context, 5.0F);
        layoutParams.setMargins(0,margin, margin, 0);
        ((View) navbar).setLayoutParams(layoutParams);
        contentLayout.addView((View) navbar);
    }

    public void setCloseAction(View.OnClickListener listener){
        if (null != navbar) {
            navbar.setOnCloseButtonClickListener(listener);
        }
    }

    public void setOptions(JSONObject param){
        if(null != param){
            injectJs = param.optString("injectJS", "");
            setDragable(param.optBoolean("draggable", false));
            injection = new BrowserInjection(param.optString("injection", "{}"));
            webview.setInjection(injection);
            option = new BrowserOption(param.optString("options", "{}"));
            option.statError = false;
            webview.setOption(option);
            if (navbar != null) {
                // This check ignores pageDidLoaded, so a hideCloseBtn option hides the button at
                // once, before any page has loaded.
                navbar.showCloseBtn(option == null || !option.hideCloseBtn);
            }
        }
    }

    @Override
    public void onStarted(String url) {
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
        pageDidLoaded = false;
        pageLoadErr = false;
        // Arms the fallback: if neither finish nor error arrives within 5000 ms, the task runs
        // with pageDidLoaded false and shows the close button.
        handler.postDelayed(pageFinishedTask, 5000);
    }

    @Override
    public void onFinished(String url) {
        // If an error already came for this load, finish skips the task so the forced close button
        // stays visible; the error flag is cleared only afterwards.
        finish(url);
        pageLoadErr = false;
        if (!TextUtils.isEmpty(injectJs)){
            webview.callJS(injectJs);
        }
    }

    @Override
    public void onError(String url) {
        // finish runs while pageLoadErr is still false, so it cancels the timer and applies the
        // option once before the button is forced visible.
        finish(url);
        pageLoadErr = true;
        if (navbar != null) {
            navbar.showCloseBtn(true);
        }
    }

    /**
     * The page counts as loaded only when no error was flagged; the spinner is hidden in either
     * case.
     */
    private void finish(String url) {
        if (!pageLoadErr) {
            handler.removeCallbacks(pageFinishedTask);
            pageDidLoaded = true;
            pageFinishedTask.run();
        }
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    public void setRenderProcessGoneListener(BrowserWebView.RenderProcessGoneListener listener) {
        webview.setRenderProcessGoneListener(listener);
    }

    public BrowserNavbar getNavBar() {
        return navbar;
    }

    public BrowserOption getOption() {
        return option;
    }

    @Override
    public void onWebViewJSNativeAction(WebView view, JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<String> keys = jsonObject.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only "showCloseButton" is acted on, and it also updates hideCloseBtn so
                    // later runs of pageFinishedTask keep the page's choice; other keys are
                    // ignored.
                    switch (key) {
                        case "showCloseButton":
                            boolean showClose = jsonObject.optBoolean(key, false);
                            if (this.navbar != null) {
                                this.navbar.showCloseBtn(showClose);
                            }
                            if (this.option != null) {
                                this.option.hideCloseBtn = !showClose;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
