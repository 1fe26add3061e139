package com.torbenix.ejoysdk;

import android.app.ProgressDialog;

import org.json.JSONObject;

/**
 * The single modal loading indicator (LOADING_SHOW / LOADING_DISMISS).
 */
public class EjoyLoading {

    private static ProgressDialog sDialog;

    /**
     * Shows the indicator with params "text"; when it is already shown only the text changes.
     */
    public static void show(JSONObject params) {
        if (sDialog == null) {
            sDialog = new ProgressDialog(EjoySDK.getInstance().getCtx());
            sDialog.setCancelable(false);
        }
        sDialog.setMessage(params.optString("text"));
        sDialog.show();
    }

    public static void dismiss() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }
}
