/*
 * Shows a web page in a full-screen dialog fragment. The arguments give a URL and option and
 * injection strings. onCreateView builds a layered view tree around a BrowserWebView: optional
 * toolbars or a navbar, a progress spinner, and a black block view for the display cutout.
 * Page-status callbacks then drive the spinner, the title, the close button and the window
 * background. When option.webViewId is set, the fragment can be parked in a static cache keyed by
 * that id and hidden rather than destroyed; the next onCreateView on the same instance reuses its
 * views and points the web view at the new activity. The static showingInstance is set in show and
 * cleared in onDismiss, and dismissal finishes the host activity unless the fragment was opened in
 * fragment mode.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.torbenix.ejoysdk.EjoyWebViewActivity;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.androidcompact.EjoyLocalBroadcastCompat;
import com.torbenix.ejoysdk.browser.toolbar.webview.BrowserToolbar;
import com.torbenix.ejoysdk.cutout.utils.DisplayCutoutInfoChangedMonitor;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class BrowserDialogFragment extends DialogFragment {
    private static final String TAG = "BrowserDialogFragment";
    private static final String COST_STAT_TAG = "Browser.WebView";
    /**
     * Maps a webViewId to a fragment that is being kept for reuse. onDismiss treats a present
     * entry as "hide, keep the web view" and a missing one as "destroy". onCreateView removes the
     * entry when it reuses the views. Entries are added by the back-key "hide" action and by
     * addInBrowserFragmentCache.
     */
    private static Map<String, BrowserDialogFragment> multiBrowserFragmentCache = new HashMap<>();
    /**
     * These are the broadcast actions handled by mBrowserReceiver. An intent can target one web
     * view by putting String.valueOf(webView.hashCode()) under KEY_WEBVIEW_HASH. Without that
     * extra, every registered fragment with a live web view acts on the intent.
     */
    public static final String ACTION_WEBVIEW_CALL_JS = "com.torbenix.ejoysdk.browser.CALL_JS";
    public static final String ACTION_WEBVIEW_CALLBACK_JS = "com.torbenix.ejoysdk.browser.CALLBACK_JS";
    public static final String KEY_WEBVIEW_HASH = "webviewHash";
    public static final String KEY_WEBVIEW_SCRIPT = "webviewScript";
    public static final String KEY_WEBVIEW_CALLBACK_ID = "webviewCallbackId";
    public static final String KEY_WEBVIEW_CALLBACK_MSG = "webviewCallbackMsg";
    /**
     * Set from onAttach and cleared in onDetach. It is used to change orientation for custom views
     * and to finish the host when the dialog is dismissed.
     */
    private Activity mActivity;
    private Context mAppContext;
    /**
     * initArguments overwrites this with the "url" argument, so the default only lasts until
     * onCreate.
     */
    private String url = "about:blank";
    private BrowserOption option = null;
    private BrowserInjection injection = null;
    /**
     * Holds the requested orientation saved by onWebViewShowCustomView, which
     * onWebViewHideCustomView restores.
     */
    private int mOriginalOrientation;
    /**
     * When false, onDismiss finishes the attached activity, so the dialog is treated as the whole
     * screen of that activity.
     */
    public boolean mOpenWithFragmentMode = false;

    private FrameLayout mainLayout = null;
    private FrameLayout contentLayout = null;
    /**
     * A black view, 0 by 0 until updateContent sizes it to fill the cutout margin on whichever
     * edge holds the cutout.
     */
    private View cutoutBlockView = null;
    private FrameLayout topToolbar = null;
    private FrameLayout bottomToolbar = null;
    private BrowserToolbar toolBar;
    /**
     * A separate window added through WindowManager for a full-screen custom view such as video.
     * It is null whenever no such window is attached.
     */
    private FrameLayout flVideoContainer = null;
    private BrowserWebView webView = null;
    /**
     * Copied from the option. A null or empty id means this fragment is never reused from the
     * cache. clearViewsInDissmiss nulls it.
     */
    public String webViewId = null;
    private BrowserNavbar navbar = null;
    private ProgressBar progressBar = null;
    /**
     * Created in onResume only when option.useCutout is false. On a hide it is stopped and nulled,
     * so a reshow creates a fresh one.
     */
    private DisplayCutoutInfoChangedMonitor monitor = null;
    private AndroidBug5497Workaround bugHelper = null;
    /**
     * Posts pageFinishedTask with a delay on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True once the current load has finished without error. pageFinishedTask reads it to decide
     * whether the close button may be hidden.
     */
    private boolean pageDidLoaded = false;
    private boolean pageLoadErr = false;

    /**
     * The fragment whose show ran most recently and that has not been dismissed since. The
     * back-key actions and capture read it.
     */
    private static BrowserDialogFragment showingInstance = null;
    /**
     * Set by the three-argument show. onResume consumes it once to run callJSScript on a reused
     * web view.
     */
    private boolean isShowFromCache = false;
    private String callJSScript = "";

    /**
     * Shows the close button unless option.hideCloseBtn is set and the page has loaded. With
     * hideCloseBtn true, the 5 s timeout firing before any load finishes sees pageDidLoaded false
     * and shows the button. The same task run from finish after a load sees true and hides it.
     */
    private Runnable pageFinishedTask = new Runnable() {
        @Override
        public void run() {
            if (navbar != null) {
                navbar.showCloseBtn(option == null ||
                        !option.hideCloseBtn ||
                        !pageDidLoaded);
            }
        }
    };

    /**
     * Receives the local broadcasts registered in onCreateView and forwards a script call or a JS
     * callback to this fragment's web view. Intents that arrive while the web view is null are
     * ignored.
     */
    private BroadcastReceiver mBrowserReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView == null) {
                LogUtil.w(TAG, "receive and webview is null, do nothing");
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                LogUtil.w(TAG, "action is not recognized, do nothing");
                return;
            }
            String webview_hash = intent.getStringExtra(KEY_WEBVIEW_HASH);
            // A non-empty hash that is not this web view's hash means the intent is for another
            // fragment. An empty or missing hash falls through and is handled here.
            if (!TextUtils.isEmpty(webview_hash) &&
                    !TextUtils.equals(webview_hash, String.valueOf(webView.hashCode()))) {
                LogUtil.w(
                        TAG, "could not find webview, do nothing and return, webview_hash:" + webview_hash
                );
                return;
            }

            // 委托行为
            if (ACTION_WEBVIEW_CALL_JS.equals(action)) {
                LogUtil.d(TAG, "handled ACTION_WEBVIEW_CALL_JS");
                String script = intent.getStringExtra(KEY_WEBVIEW_SCRIPT);
                webView.callJS(script);
            } else if (ACTION_WEBVIEW_CALLBACK_JS.equals(action)) {
                LogUtil.d(TAG, "handled ACTION_WEBVIEW_CALLBACK_JS");
                // The callback message is passed through BrowserWebView.createJsPromptText before
                // it reaches jsCallback. The id goes through unchanged.
                String callbackId = intent.getStringExtra(KEY_WEBVIEW_CALLBACK_ID);
                String callbackMsg = intent.getStringExtra(KEY_WEBVIEW_CALLBACK_MSG);
                callbackMsg = BrowserWebView.createJsPromptText(callbackMsg, "");
                webView.jsCallback(callbackId, callbackMsg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created in onCreateDialog, which is why it
        // is set in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WebView_Dialog_FullScreen);
        initArguments();
    }

    /**
     * Requires arguments set with setArguments before onCreate; a null bundle makes the first
     * getString throw. A missing "url" leaves url null. The option and injection strings go
     * straight to their constructors.
     */
    private void initArguments() {
        Bundle arguments = getArguments();
        url = arguments.getString("url");
        option = new BrowserOption(arguments.getString("option"));
        injection = new BrowserInjection(arguments.getString("injection"));
        mOpenWithFragmentMode = arguments.getBoolean("useFragment");

        webViewId = option.webViewId;
    }

    public Activity getAttachActivity() {
        return mActivity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 低版本系统不会回调 onAttach(Context)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // On these versions only the Activity overload sets mActivity; on M and later the
            // Context overload below does it.
            mActivity = activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves mActivity unchanged.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing this makes onDismiss skip finishing an activity the fragment is no longer
        // attached to.
        mActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applied on every start so the window is full-screen again after the fragment is
        // re-added.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // On P and later, short-edges mode lets content draw into the cutout area. updateContent
        // then insets the content by the padding the monitor reports.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /**
     * Hides the navigation bar, and on KitKat and later also the status bar in immersive mode. It
     * is called again after a touch down, a keyboard hide, onResume and leaving a custom view, so
     * the bars are hidden again after the system shows them. It does nothing before the dialog
     * exists.
     */
    public void hideNavKey() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();

        // Between Honeycomb and KitKat only the navigation bar can be hidden. The immersive flags
        // exist only from KitKat on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = window.getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            int uiOption =
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(uiOption);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // requestFeature must be called before any content is set on the window, which is why this
        // happens here and not in onStart.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With adjust-resize the window shrinks when the keyboard opens. AndroidBug5497Workaround
        // then reports the visible height to resize contentLayout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    /**
     * Wires the back key and the touch listeners. This runs on the first build and again when the
     * views are reused from the cache. The key listener captures the activity passed in, so the
     * hide path finishes the activity that is current at registration.
     */
    private void registerLayoutListeners(final Activity activity) {
        View.OnTouchListener ontouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideNavKey();
                }
                return false;
            }
        };
        if (webView != null) {
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) //表示按返回键
                    {
                        // Only the key-up event navigates. Posting goBack lets it run after key
                        // dispatch, and the null check covers the web view being destroyed in
                        // between. A key-down with history falls through, and is consumed only
                        // when disableBackKeyPress is set.
                        if (event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) { //表示按返回键 时的操作
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null) {
                                        webView.goBack();
                                    }
                                }
                            });
                            return true;
                        }
                        if (option != null && option.disableBackKeyPress) {
                            LogUtil.d(TAG, "disable backkey press, now skip handle");
                            return true;
                        }
                        // backKeyAction runs only on key-up. Once this branch is entered the event
                        // is consumed, even if the id check below fails or the action is neither
                        // "hide" nor "exit".
                        if (option != null && !TextUtils.isEmpty(option.backKeyAction) && event.getAction() == KeyEvent.ACTION_UP) {
                            try {
                                // The action applies only when this fragment's webViewId matches
                                // the showing instance's id. It then acts through the showing
                                // instance and its activity.
                                if (webViewId != null && !"".equals(webViewId) && showingInstance != null && webViewId.equals(showingInstance.webViewId)) {
                                    BrowserDialogFragment dialogFragment = showingInstance;
                                    Activity attachActivity = dialogFragment.getAttachActivity();
                                    if (attachActivity != null) {
                                        // Caching before removal matters. Removing the fragment
                                        // dismisses its dialog, and onDismiss finds the cache
                                        // entry, so it detaches mainLayout and keeps the web view
                                        // alive instead of destroying it.
                                        if ("hide".equals(option.backKeyAction)) {
                                            LogUtil.d(TAG, "onBackPressed hide");
                                            //缓存当前实例，以便再次显示
                                            multiBrowserFragmentCache.put(webViewId, dialogFragment);
                                            //隐藏
                                            FragmentManager manager = attachActivity.getFragmentManager();
                                            FragmentTransaction transaction = manager.beginTransaction();
                                            transaction.remove(showingInstance);
                                            transaction.commitAllowingStateLoss();
                                            // Checks the activity captured at registration, not
                                            // attachActivity. Only an EjoyWebViewActivity host is
                                            // finished along with the hide.
                                            if (activity instanceof EjoyWebViewActivity) {
                                                LogUtil.d(TAG, "finish EjoyWebViewActivity");
                                                activity.finish();
                                            }
                                        } else if ("exit".equals(option.backKeyAction)) {
                                            LogUtil.d(TAG, "onBackPressed exit");
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                                attachActivity.finishAndRemoveTask();
                                            } else {
                                                attachActivity.finish();
                                            }
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                            System.exit(0);
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Any failure is only printed. The key event is still reported as
                                // handled below.
                                t.printStackTrace();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
            // The touch listener returns false, so the web view and mainLayout still get the full
            // touch stream; a touch down only reapplies the immersive flags.
            webView.setOnTouchListener(ontouch);
        }

        if (mainLayout != null) {
            mainLayout.setOnTouchListener(ontouch);
        }
    }

    /**
     * Used when the views are kept for reuse, so the detached layout keeps no listener that holds
     * the old activity. registerLayoutListeners adds them back when the views are shown again.
     */
    private void unregisterLayoutListeners() {
        if (webView != null) {
            webView.setOnKeyListener(null);
            webView.setOnTouchListener(null);
        }

        if (mainLayout != null) {
            mainLayout.setOnTouchListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the views. It either reuses mainLayout from an earlier hide of this same instance
        // or creates the full tree and starts loading url.
        LogUtil.d(TAG, "onCreateView, webView exist:" + (webView != null)
                + ", mAppContext exist:" + (mAppContext != null)
                + ", webViewId:" + webViewId);
        Activity activity = getActivity();
        // The receiver is registered on the application context, also for a page shown again from
        // the cache: onDestroyView unregisters it, with this same context, on every teardown.
        mAppContext = activity.getApplicationContext();

        // The receiver is registered before either branch, so the reuse path and the fresh build
        // both get script calls.
        IntentFilter filter = new IntentFilter(ACTION_WEBVIEW_CALL_JS);
        filter.addAction(ACTION_WEBVIEW_CALLBACK_JS);
        EjoyLocalBroadcastCompat.registerReceiver(mAppContext, mBrowserReceiver, filter);

        //尝试从缓存拿
        if (webViewId != null && !"".equals(webViewId) && multiBrowserFragmentCache.get(webViewId) != null && mainLayout != null) {
            // Reuse needs a cache entry for the id and a mainLayout left over on this instance.
            // The entry is removed first, so a later dismiss without re-caching tears the views
            // down.
            LogUtil.d(TAG, "onCreateView show last mainLayout");
            removeFromBrowserFragmentCache(webViewId);
            try {
                if (webView != null) {
                    // Points the web view's context wrapper at the new activity, so the reused web
                    // view no longer uses the one it was created under.
                    MutableContextWrapper mutableContextWrapper = webView.getMutableContextWrapper();
                    if (mutableContextWrapper != null) {
                        mutableContextWrapper.setBaseContext(activity);
                    } else {
                        LogUtil.d(TAG, "mutableContextWrapper is null");
                    }
                }
                registerLayoutListeners(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This relies on onDismiss having detached mainLayout from its old parent, because a
            // view can only have one parent.
            return mainLayout;
        }

        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);

        boolean compactMode = option.compactMode;
        String closeEventData = option.closeEventData;

        //单例 webView 使用可替换 context 的包装，便于从缓存再次显示时切换 Activity
        if (webViewId != null && !"".equals(webViewId)) {
            // Only cacheable web views get the swappable wrapper; the reuse branch above depends
            // on getMutableContextWrapper returning it.
            MutableContextWrapper mutableContextWrapper = new MutableContextWrapper(getActivity());
            webView = new BrowserWebView(mutableContextWrapper, mutableContextWrapper, this, compactMode, closeEventData);
        } else {
            webView = new BrowserWebView(this, compactMode, closeEventData);
        }
        webView.setInjection(injection);
        webView.setOption(option);

        // An AtomicLong is used as a mutable holder the anonymous listener can capture. It records
        // the load start used for the cost log in onFinished.
        final AtomicLong startTime = new AtomicLong(0);
        webView.setOnPageChangeStatusListener(new BrowserWebView.onPageStatusChangeListener() {
            @Override
            public void onStarted(String url) {
                startTime.set(System.currentTimeMillis());
                LogUtil.d(COST_STAT_TAG, "start: " + url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (navbar != null && webView != null) {
                    navbar.setTitle(webView.getTitle());
                }

                pageDidLoaded = false;
                pageLoadErr = false;
                // Each start posts another copy of the task. removeCallbacks in finish drops every
                // pending copy at once.
                handler.postDelayed(pageFinishedTask, 5000); // 若5s后 onPageFinished仍没有被成功回调, 则显示关闭按钮

                // Takes a color resource id; loading keeps the window transparent until onFinished
                // decides on a black backdrop.
                setWindowBg(android.R.color.transparent); // 不遮罩
            }

            @Override
            public void onFinished(String url) {
                LogUtil.d(COST_STAT_TAG, "finished: " + url + ", cost: " + (System.currentTimeMillis() - startTime.get()));
                finish(url);

                if (navbar != null && webView != null) {
                    navbar.setTitle(webView.getTitle());
                }

                // 网页背景不透明时使用黑色窗口背景遮罩
                int color = webView.getBackgroundColor();
                // After an error, a later onFinished keeps the transparent window. Resetting the
                // flag here lets the next load start clean. For example, onError followed by
                // onFinished leaves the close button shown and the window transparent, and the
                // next onStarted behaves as if no error had happened.
                if (!pageLoadErr && color != Color.TRANSPARENT) {
                    setWindowBg(android.R.color.black);
                }
                pageLoadErr = false;
            }

            @Override
            public void onError(String url) {
                // finish runs before the flag is set. The timeout is cancelled and the load counts
                // as done, unless an earlier error is still flagged. The close button is then
                // forced visible even if hideCloseBtn would have hidden it.
                finish(url);
                pageLoadErr = true;

                if (navbar != null) {
                    navbar.showCloseBtn(true);
                }
            }

            // Shared by both outcomes. The timeout and the close-button decision are skipped while
            // an error is flagged, but the spinner is hidden either way.
            private void finish(String url) {
                if (!pageLoadErr) {
                    handler.removeCallbacks(pageFinishedTask);
                    pageDidLoaded = true;
                    pageFinishedTask.run();
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setRenderProcessGoneListener(new BrowserWebView.RenderProcessGoneListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the loss of its renderer was handled. Dismissing
                // the dialog takes this fragment down with it.
                dismissDialog();
                return true;
            }
        });
        // Loading starts before the web view is attached to a window; the views below are only
        // assembled afterwards.
        webView.loadUrl(url);

        FrameLayout.LayoutParams progress_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        progressBar.setLayoutParams(progress_params);

        // With a toolbarConfig, the web view takes the leftover height between the top and bottom
        // toolbar frames (height 0, weight 1). Without one, it fills the column.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        //如果 toolbarConfig 不为空，支持自定义顶部和底部的
        if (option.toolbarConfig != null) {
            topToolbar = new FrameLayout(activity);
            bottomToolbar = new FrameLayout(activity);
            toolBar = new BrowserToolbar(getActivity(), option.toolbarConfig, webView, topToolbar, bottomToolbar);
            LinearLayout.LayoutParams topBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            LinearLayout.LayoutParams bottomBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(topToolbar, topBtnParams);
            layout.addView(webView, webViewParams);
            layout.addView(bottomToolbar, bottomBtnParams);
        } else {
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(webView, linearParams);
        }

        // Compact mode overlays a close navbar at the top right with a 10 dp margin. Simple mode
        // stacks a navbar above the page. Either navbar is skipped when toolbarConfig is set,
        // which leaves navbar null.
        if (option.compactMode) {
            contentLayout = new FrameLayout(activity);
            contentLayout.addView(progressBar);
            contentLayout.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 支持自定义顶部
            if (option.toolbarConfig == null) {
                BrowserCompactNavbar compactNavbar = new BrowserCompactNavbar(activity, option);
                navbar = compactNavbar;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
                int closeBtnMargin = BrowserUtils.dp2px(activity, 10.0F);
                layoutParams.setMargins(0, closeBtnMargin, closeBtnMargin, 0);
                compactNavbar.setLayoutParams(layoutParams);
                contentLayout.addView(compactNavbar);
            }
        } else {
            LinearLayout simpleLayout = new LinearLayout(activity);
            simpleLayout.setOrientation(LinearLayout.VERTICAL);

            // 支持自定义顶部
            if (option.toolbarConfig == null) {
                BrowserSimpleNavbar simpleNavbar = new BrowserSimpleNavbar(activity, option);
                navbar = simpleNavbar;
                simpleLayout.addView(simpleNavbar);
            }
            simpleLayout.addView(layout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));

            contentLayout = new FrameLayout(activity);
            contentLayout.addView(simpleLayout);
            contentLayout.addView(progressBar);
        }

        // The close button dismisses the dialog, which leads into onDismiss.
        if (navbar != null) {
            navbar.setOnCloseButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            });
        }

        // 访问webView.isHardwareAccelerated()看WebView是否已启动加速。
        LogUtil.d(TAG, "是否硬件加速：" + webView.isHardwareAccelerated());

        // mainLayout holds the cutout block view under the content layout. It is the view returned
        // now and reused on a reshow.
        mainLayout = new FrameLayout(activity);
        try {
            registerLayoutListeners(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mainLayout.setClipToPadding(false);

        // The block view starts at 0 by 0, so nothing is covered until updateContent reports a
        // cutout.
        cutoutBlockView = new FrameLayout(activity);
        cutoutBlockView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
        lp.gravity = Gravity.TOP | Gravity.START;
        cutoutBlockView.setLayoutParams(lp);

        mainLayout.addView(cutoutBlockView, lp);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentParams.gravity = Gravity.TOP | Gravity.START;
        contentLayout.setLayoutParams(contentParams);
        mainLayout.addView(contentLayout, contentParams);

        // Resizes contentLayout for the keyboard. With a visible height of 1800 and a cutout top
        // margin of 80, the content height becomes 1720. When the visible height does not exceed
        // the margin, it is used as is. On a keyboard hide the height goes back to MATCH_PARENT
        // and the immersive flags are reapplied.
        bugHelper = AndroidBug5497Workaround.assistActivity(
                getAttachActivity(), new AndroidBug5497Workaround.Callback() {
                    private void updateHeight(int height) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                        lp.height = height;
                        mainLayout.updateViewLayout(contentLayout, lp);
                    }

                    @Override
                    public void keyboardShow(int visibleHeight) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                        // 扣除刘海屏留出的顶部边距
                        if (visibleHeight > 0 && visibleHeight - lp.topMargin > 0) {
                            updateHeight(visibleHeight - lp.topMargin);
                        } else {
                            updateHeight(visibleHeight);
                        }
                    }

                    @Override
                    public void keyboardHide(int visibleHeight) {
                        updateHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                        hideNavKey();
                    }

                    @Override
                    public void keyboardMaybeChange(Rect r, int visibleHeight, int orientation) {
                    }
                }
        );

        return mainLayout;
    }

    /**
     * Expects a color resource id, such as android.R.color.black, not a color value. It does
     * nothing before the dialog exists.
     */
    private void setWindowBg(int color) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        dialog.getWindow().setBackgroundDrawableResource(color);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EjoyLocalBroadcastCompat.unregisterReceiver(mAppContext, mBrowserReceiver);
    }

    public static BrowserDialogFragment getShowingInstance() {
        return showingInstance;
    }

    /**
     * Returns the live static map, so changes made by callers affect the hide-or-destroy decision
     * in onDismiss.
     */
    public static Map<String, BrowserDialogFragment> getMultiBrowserFragmentCache() {
        return multiBrowserFragmentCache;
    }

    /**
     * A null id is ignored, and removing an id that is not present changes nothing.
     */
    public static void removeFromBrowserFragmentCache(String webId) {
        if (multiBrowserFragmentCache != null && webId != null) {
            LogUtil.d(TAG, "removeFromBrowserFragmentCache:" + webId);
            multiBrowserFragmentCache.remove(webId);
        }
    }

    /**
     * Registers this instance so the next dismiss hides its views rather than destroying them. A
     * null or empty webViewId is ignored.
     */
    public void addInBrowserFragmentCache() {
        if (multiBrowserFragmentCache != null && webViewId != null && !"".equals(webViewId)) {
            multiBrowserFragmentCache.put(webViewId, this);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // showingInstance is set before the transaction and stays set even if the commit throws.
        showingInstance = BrowserDialogFragment.this;

        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // commitAllowingStateLoss lets the dialog be added after the activity's state was
            // saved. An IllegalStateException is only logged.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            LogUtil.w(TAG, "show failed, e:" + e.getMessage());
        }
    }

    /**
     * Used to reshow a cached fragment. The script is kept and run once in onResume, after the
     * reused web view is back on screen.
     */
    public void show(FragmentManager fragmentManager, String tag, String script) {
        isShowFromCache = true;
        callJSScript = script;
        show(fragmentManager, tag);
    }

    /**
     * Destroys everything. bugHelper is stopped first, and the page is told it is closing before
     * the web view is destroyed. Fields are nulled so later calls to reload, go back or capture do
     * nothing. This needs contentLayout and mainLayout built by onCreateView.
     */
    public void clearViewsInDissmiss() {
        if (bugHelper != null) {
            bugHelper.destroy();
        }

        if (webView != null) {

            // 通知网页浏览器关闭事件
            webView.sendCloseBrowserEvent();

            // Destroying the web view also clears webViewId, so this fragment can no longer be
            // reused from the cache.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
            webViewId = null;
        }

        progressBar = null;
        navbar = null;

        contentLayout.removeAllViews();
        mainLayout.removeAllViews();

        // A custom-view window still open at dismissal is removed from WindowManager too. It is a
        // separate window and does not close with the dialog.
        if (flVideoContainer != null) {
            flVideoContainer.removeAllViews();
            WindowManager wm = (WindowManager) getAttachActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(flVideoContainer);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (monitor != null) {
            monitor.stop();
        }
        boolean isHide = true;
        //如果没有webViewId，则说明不是单例，走老的流程,移除视图
        if (webViewId == null) {
            clearViewsInDissmiss();
            isHide = false;
        } else {
            //如果单例缓存表中不存在，同样也走老流程
            if (multiBrowserFragmentCache.get(webViewId) != null) {
                // The monitor was already stopped above. Nulling it lets onResume start a new one
                // when the cached views are shown again.
                if (monitor != null) {
                    monitor = null;
                }
                try {
                    FrameLayout group = (FrameLayout) mainLayout.getParent();
                    if (group != null) {
                        group.removeView(mainLayout);
                        unregisterLayoutListeners();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "onDismiss removeView error");
                    clearViewsInDissmiss();
                    isHide = false;
                }
            } else {
                clearViewsInDissmiss();
                isHide = false;
            }
        }
        // Cleared on both the hide and the destroy path, so a reshow must go through show again to
        // become the showing instance.
        showingInstance = null;
        super.onDismiss(dialog);
        LogUtil.d(TAG, "onDismiss received, mActivity:" + mActivity
                + ", mOpenWithFragmentMode:" + mOpenWithFragmentMode
                + ", isHide:" + isHide
        );

        // In activity mode the activity exists only to host this dialog, so it is finished on both
        // the hide and the destroy path.
        if (mActivity != null && !mOpenWithFragmentMode) {
            LogUtil.d(TAG, "onDismiss need finish Activity ");
            mActivity.finish();
        }
    }

    public void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Draws this fragment's web view into an ARGB_8888 bitmap of its current size. It returns null
     * when no instance is showing or this web view has been destroyed.
     */
    public Bitmap capture() {
        BrowserDialogFragment dialogFragment = BrowserDialogFragment.getShowingInstance();
        Bitmap bitmap = null;
        if (dialogFragment != null && webView != null) {
            bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);
        }
        return bitmap;
    }

    public void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }


    public boolean canGoBack() {
        boolean webViewCanGoBack = false;
        if (webView != null && webView.canGoBack()) {
            webViewCanGoBack = true;
        }
        return webViewCanGoBack;
    }

    public boolean canGoForward() {
        boolean webViewCanGoForward = false;
        if (webView != null && webView.canGoForward()) {
            webViewCanGoForward = true;
        }
        return webViewCanGoForward;
    }

    /**
     * Returns false and does nothing when there is no history or the web view is gone.
     */
    public boolean goBack() {
        boolean ret = true;
        if (canGoBack()) {
            webView.goBack();
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean goForward() {
        boolean ret = true;
        if (canGoForward()) {
            webView.goForward();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Does nothing unless the views were built with a toolbarConfig.
     */
    public void updateToolbarConfig(JSONObject config) {
        if (toolBar != null) {
            toolBar.updateConfig(config);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // FILE_CHOOSER_RESULT_CODE is the request code whose result goes to the WebView's file chooser.
            case BrowserWebView.FILE_CHOOSER_RESULT_CODE:
                // The chooser result goes to the web view whatever the result code, including a
                // cancel.
                webView.onFileChooserActivityClose(resultCode, data);
            default:
                break;
        }
    }

    /**
     * Opens a full-screen custom view, such as video, in its own window above the dialog. The
     * activity is forced to sensor landscape after its current orientation is saved. The container
     * window is added once and reused while it exists, and it is built on the application context.
     */
    public void onWebViewShowCustomView(View view) {
        LogUtil.d(TAG, "onWebViewShowCustomView");
        //  使用activity的
        if (mActivity != null) {
            mOriginalOrientation = mActivity.getRequestedOrientation();
            LogUtil.d(TAG, "onWebViewHideCustomView mOriginalOrientation=" + mOriginalOrientation);
            if (mOriginalOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        WindowManager wm = (WindowManager) getAttachActivity().getSystemService(Context.WINDOW_SERVICE);
        if (flVideoContainer == null) {
            flVideoContainer = new FrameLayout(mAppContext);
            flVideoContainer.setBackgroundColor(Color.BLACK);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // LAST_APPLICATION_WINDOW is the highest application window type. It places the
            // container above the dialog's window within the app.
            lp.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
            lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            lp.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            wm.addView(flVideoContainer, lp);
        }
        flVideoContainer.addView(view);
        flVideoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes onWebViewShowCustomView. It needs the container to exist, so it must follow a show.
     * The saved orientation is restored and the immersive flags are reapplied.
     */
    public void onWebViewHideCustomView() {
        LogUtil.d(TAG, "onWebViewHideCustomView");
        flVideoContainer.removeAllViews();
        WindowManager wm = (WindowManager) getAttachActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(flVideoContainer);
        flVideoContainer = null;

        if (mActivity != null) {
            mActivity.setRequestedOrientation(mOriginalOrientation);
        }

        hideNavKey();
    }

    public BrowserNavbar getNavBar() {
        return navbar;
    }

    public BrowserOption getOption() {
        return option;
    }

    /**
     * Stops the monitor in case onDismiss did not run first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (monitor != null) {
            monitor.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        // The monitor is created only when the option does not enable the cutout and none is
        // running. Its callback feeds updateContent with the rotation and the safe padding.
        if (!option.useCutout && monitor == null) {
            monitor = new DisplayCutoutInfoChangedMonitor(getActivity(),
                    new DisplayCutoutInfoChangedMonitor.Callback() {
                        @Override
                        public void updateView(int rotation, int cutoutSafePadding) {
                            updateContent(rotation, cutoutSafePadding);
                        }
                    });
            monitor.start();
        }
        hideNavKey();
        // 缓存的webview加载js发送消息
        if (isShowFromCache) {
            // The script runs at most once per cached show. The flag is cleared even when the
            // script is empty.
            if (!TextUtils.isEmpty(callJSScript)) {
                LogUtil.i(TAG, "callJSScript");
                webView.callJS(callJSScript);
            }
            isShowFromCache = false;
        }
    }

    /**
     * Only the toolbar layout responds to orientation changes here. The cutout insets come from
     * the monitor.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (toolBar != null) {
            toolBar.onConfigurationChanged(newConfig.orientation);
        }
    }

    /**
     * Insets the content away from the cutout and fills the gap with the black block view. In
     * portrait with padding 90, the content gets a top margin of 90 and the block is full width
     * and 90 tall at the top. In landscape the same padding goes on the left edge instead.
     */
    private void updateContent(final int rotation, final int cutoutSafePadding) {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(toolBar == null) {
                    // Margins start from zero each time, so moving from portrait to landscape also
                    // clears the old top margin.
                    FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(contentLayout.getLayoutParams());
                    contentLayoutParams.bottomMargin = 0;
                    contentLayoutParams.rightMargin = 0;
                    contentLayoutParams.leftMargin = 0;
                    contentLayoutParams.topMargin = 0;
                    contentLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    contentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                    FrameLayout.LayoutParams cutoutBlockViewLp = new FrameLayout.LayoutParams(cutoutBlockView.getLayoutParams());
                    cutoutBlockViewLp.height = 0;
                    cutoutBlockViewLp.width = 0;

                    cutoutBlockViewLp.gravity = Gravity.TOP | Gravity.START;
                    switch (rotation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                            contentLayoutParams.leftMargin = cutoutSafePadding;
                            cutoutBlockViewLp.gravity = Gravity.START;
                            cutoutBlockViewLp.width = contentLayoutParams.leftMargin;
                            cutoutBlockViewLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                            contentLayoutParams.topMargin = cutoutSafePadding;
                            cutoutBlockViewLp.gravity = Gravity.TOP | Gravity.START;
                            cutoutBlockViewLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            cutoutBlockViewLp.height = contentLayoutParams.topMargin;
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            contentLayoutParams.bottomMargin = cutoutSafePadding;
                            cutoutBlockViewLp.gravity = Gravity.BOTTOM | Gravity.END;
                            cutoutBlockViewLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            cutoutBlockViewLp.height = contentLayoutParams.bottomMargin;
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            contentLayoutParams.rightMargin = cutoutSafePadding;
                            cutoutBlockViewLp.gravity = Gravity.END;
                            cutoutBlockViewLp.width = contentLayoutParams.rightMargin;
                            cutoutBlockViewLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            break;
                        // An unrecognized rotation returns before changing any layout, so the
                        // previous insets stay.
                        default:
                            return;
                    }

                    // The parent checks skip the update once clearViewsInDissmiss has removed the
                    // views from mainLayout.
                    if (cutoutBlockView.getParent() == mainLayout) {
                        mainLayout.updateViewLayout(cutoutBlockView, cutoutBlockViewLp);
                    }

                    if (contentLayout.getParent() == mainLayout) {
                        mainLayout.updateViewLayout(contentLayout, contentLayoutParams);
                    }
                } else {
                    // With a toolbar, the toolbar fits the cutout itself. Landscape passes 2,
                    // portrait 1, and any other rotation 0.
                    int type = 0;
                    switch (rotation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            // 横屏
                            type = 2;
                            break;
                        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                            // 竖屏
                            type = 1;
                            break;
                    }
                    toolBar.fitCutoutArea(type, 0, cutoutSafePadding);
                }
            }
        });
    }
}
