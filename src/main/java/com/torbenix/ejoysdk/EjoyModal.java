/*
 * Opens and closes the SDK's modal on the UI thread: both calls fetch the current activity from
 * EjoySDK, return with a warning if there is none, and post the real work to its decor view. open
 * copies the option JSON, can close an existing modal first, and hosts the modal in a showing
 * browser dialog's activity when asked.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;

import com.torbenix.ejoysdk.browser.BrowserDialogFragment;
import com.torbenix.ejoysdk.modal.ModalOpener;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

public class EjoyModal {
    private static final String TAG = "EjoyModal";

    public static synchronized void open(final int cbId, final JSONObject info, final byte[] data) {
        Activity context = EjoySDK.getInstance().getCtx();
        if (context == null) {
            LogUtil.w(TAG, "open failed, activity is null");
            return;
        }
        context.getWindow().getDecorView().post(new Runnable() {
            public void run() {
                String title = info.optString("title");
                // An absent option reads as an empty one: the modal shows with its defaults.
                JSONObject option = info.optJSONObject("option");
                option = option != null ? JsonUtil.toJSONObject(option.toString()) : new JSONObject();
                // forceopen closes whatever modal is open before the new one is shown.
                if (option != null && option.optBoolean("forceopen", false)) {
                    ModalOpener.close();
                }
                try {
                    // With is_open_from_webview set and a browser dialog showing, the dialog's
                    // activity hosts the modal; without a showing dialog it falls through to the
                    // SDK activity.
                    if (option != null && option.optBoolean("is_open_from_webview", false)) {
                        BrowserDialogFragment dialog = BrowserDialogFragment.getShowingInstance();
                        if (dialog != null) {
                            ModalOpener.open(dialog.getActivity(), cbId, title, option);
                            return;
                        }
                    }
                    // The activity is looked up again here, when the runnable runs, not reused
                    // from the time of posting.
                    ModalOpener.open(EjoySDK.getInstance().getCtx(), cbId, title, option);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.w(TAG, "modal open failed, msg:" + e.getMessage());
                }
            }
        });
    }

    public static synchronized void close() {
        Activity context = EjoySDK.getInstance().getCtx();
        if (context == null) {
            LogUtil.w(TAG, "open failed, activity is null");
            return;
        }
        context.getWindow().getDecorView().post(new Runnable() {
            public void run() {
                ModalOpener.close();
            }
        });
    }
}
