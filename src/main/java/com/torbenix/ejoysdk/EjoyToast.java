package com.torbenix.ejoysdk;

import android.widget.Toast;

import org.json.JSONObject;

/**
 * Toasts for Lua (TOAST_OPEN).
 */
public class EjoyToast {

    /**
     * Shows params "text"; a "duration" over 2 seconds makes it a long toast.
     */
    public static void open(JSONObject params, byte[] chunk) {
        int duration = params.optInt("duration") > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(EjoySDK.getInstance().getCtx(), params.optString("text"), duration).show();
    }
}
