/*
 * Static entry points that open, close, hide, re-show and control one web page. The page is shown
 * either as a BrowserDialogFragment or inside EjoyWebViewActivity, depending on the use_fragment
 * option. Every control call first checks isOpened, which needs a showing fragment instance that
 * is added, not detached and not being removed. Hiding parks the fragment in a cache keyed by
 * webview_id before removing it from its activity. show later looks it up there and either
 * re-shows the fragment or starts the activity with action_type show. close removes the fragment
 * without caching it.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.EjoyWebViewActivity;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

public class BrowserOpener {
    public final static String TAG = "BrowserOpener";

    public final static String KEY_USE_FRAGMENT = "useFragment";

    /**
     * 打开web页面
     */
    public static void open(Activity activity, String url, String injection, String option) throws Exception {
        // Only one page at a time; a second open while one is active is logged and ignored.
        if (isOpened()) {
            android.util.Log.w("EJoySDK", "should not open two webview in the same time");
            return;
        }
        // The option string must be valid JSON, otherwise the JSONException reaches the caller;
        // the raw string also travels in the bundle.
        JSONObject jsonObj = new JSONObject(option);
        boolean useFragment = jsonObj.optBoolean("use_fragment");
        LogUtil.i("useFragment: " + useFragment);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("injection", injection);
        bundle.putString("option", option);
        bundle.putBoolean(KEY_USE_FRAGMENT, useFragment);
        // Fragment mode shows a dialog over the caller's activity; otherwise EjoyWebViewActivity
        // is started with the same bundle.
        if (useFragment) {
            BrowserDialogFragment df = new BrowserDialogFragment();
            df.setArguments(bundle);
            df.show(activity.getFragmentManager(), "Browser DialogFragment");
        } else {
            EjoyWebViewActivity.start(activity, bundle);
        }
    }

    /**
     * 关闭web页面
     */
    public static void close() {
        final BrowserDialogFragment df = BrowserDialogFragment.getShowingInstance();
        if (df != null) {
            try {
                Activity activity = df.getAttachActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(df);
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state.
                    transaction.commitAllowingStateLoss();
                    android.util.Log.d(TAG, "close finished");
                    // When the fragment was hosted by EjoyWebViewActivity, that activity is
                    // finished too, so closing the page also leaves the host screen.
                    if (activity instanceof EjoyWebViewActivity) {
                        android.util.Log.d(TAG, "finish EjoyWebViewActivity");
                        activity.finish();

                    }
                } else
                    android.util.Log.w(TAG, "close skip, activity is null");
            } catch (Throwable e) {
                android.util.Log.w(TAG, "close failed, e:" + e.getMessage());
            }
        } else
            android.util.Log.w(TAG, "close skip, df is null!");
    }

    /**
     * 隐藏web页面：缓存当前页面，并finish EjoyWebViewActivity
     */
    public static void hide(JSONObject data) {
        final BrowserDialogFragment df = BrowserDialogFragment.getShowingInstance();
        if (df != null) {
            try {
                // A missing webview_id falls back to Default, the same key that removeHideCache
                // and show use.
                String webView_id = data.optString("webview_id", "Default");
                LogUtil.d(TAG, "hide webview_id:" + webView_id);
                // Cached before removal so that show can later reuse this same fragment instance.
                BrowserDialogFragment.getMultiBrowserFragmentCache().put(webView_id, df);

                Activity activity = df.getAttachActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(df);
                    transaction.commitAllowingStateLoss();
                    if (activity instanceof EjoyWebViewActivity) {
                        android.util.Log.d(TAG, "finish EjoyWebViewActivity");
                        activity.finish();
                    }
                } else
                    android.util.Log.w(TAG, "close skip, activity is null");
            } catch (Throwable e) {
                android.util.Log.w(TAG, "close failed, e:" + e.getMessage());
            }
        } else
            android.util.Log.w(TAG, "close skip, df is null!");
    }

    /**
     * 移除某个页面缓存
     */
    public static void removeHideCache(JSONObject params){
        // Null params and any failure are ignored, so removing an id that was never cached has no
        // visible effect.
        if(params != null){
            try{
                String webView_id = params.optString("webview_id", "Default");
                BrowserDialogFragment.getMultiBrowserFragmentCache().remove(webView_id);
            }catch (Throwable ignore){}
        }
    }

    /**
     * 显示隐藏的页面
     */
    public static void show(Activity activity, JSONObject data) {

        String webView_id = data.optString("webview_id", "Default");
        // call_js_script defaults to empty and is handed to the fragment or activity when the page
        // comes back.
        String call_js_script = data.optString("call_js_script", "");
        BrowserDialogFragment df = BrowserDialogFragment.getMultiBrowserFragmentCache().get(webView_id);
        if (df != null) {

            LogUtil.d(TAG, "show webview_id:" + webView_id);
            // The mode recorded when the page was first opened decides how it returns: the
            // fragment is shown again directly, or EjoyWebViewActivity is started with the id,
            // action_type show and the script.
            if (df.mOpenWithFragmentMode) {
                df.show(activity.getFragmentManager(), "Browser DialogFragment", call_js_script);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("webview_id", webView_id);
                bundle.putString("action_type", "show");
                bundle.putString("call_js_script", call_js_script);
                bundle.putBoolean(KEY_USE_FRAGMENT, df.mOpenWithFragmentMode);
                EjoyWebViewActivity.start(activity, bundle);
            }
        } else {
            // Unknown ids are only logged; nothing is opened.
            LogUtil.d(TAG, "webview_id:" + webView_id + " not exist");
        }
    }

    private static boolean isFragmentUIActive() {
        final BrowserDialogFragment instance = BrowserDialogFragment.getShowingInstance();
        if(instance == null){
            LogUtil.w(TAG, "instance is null, now return false");
            return false;
        }
        // A fragment that is detached or being removed counts as closed even while the showing
        // instance is still set.
        boolean isAdded = instance.isAdded() && !instance.isDetached() && !instance.isRemoving();
        android.util.Log.d(TAG, "isFragmentUIActive:" + isAdded);
        return isAdded;
    }

    public static boolean isOpened() {
        return BrowserDialogFragment.getShowingInstance() != null && isFragmentUIActive();
    }

    /**
     * True only means a reload was requested on an open page.
     */
    public static boolean reloadPage() {
        if (isOpened()) {
            BrowserDialogFragment.getShowingInstance().reloadPage();
            return true;
        }
        return false;
    }

    /**
     * False when no page is open; otherwise the fragment's own result is returned.
     */
    public static boolean goBack() {
        if (isOpened()) {
            // if cannot goBack, it will return false
            return BrowserDialogFragment.getShowingInstance().goBack();

        }
        return false;
    }

    public static boolean goForward() {
        if (isOpened()) {
            // if cannot goForward, it will return false
            return BrowserDialogFragment.getShowingInstance().goForward();
        }
        return false;
    }

    public static boolean updateToolbarConfig(JSONObject jsonObj) {
        if (isOpened()) {
            BrowserDialogFragment.getShowingInstance().updateToolbarConfig(jsonObj);
            return true;
        }
        return false;
    }

    /**
     * Returns null when no page is open.
     */
    public static Bitmap capture() {
        if (isOpened()) {
            return BrowserDialogFragment.getShowingInstance().capture();
        }
        return null;
    }
}
