/*
 * Answers one Lua permission query: an already granted permission is answered at once, otherwise
 * GrantManager asks for it and the GrantCallback turns the result into the same status reply.
 */
package com.torbenix.ejoysdk.grant;

import android.app.Activity;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;

import org.json.JSONObject;

/**
 * CHECK_PERMISSION: checks params.permission and, when it is not granted, asks for it. Answers
 * cbid with {"status": 1|0|-1, "show_rationale": bool}, as DETECT_PERMISSION does.
 */
public class GrantDelegate {

    public static void checkPermission(final int cbid, JSONObject params) {
        Activity activity = EjoySDK.getInstance().getCtx();
        String permission = params.optString("permission");
        if (GrantManager.checkPermission(activity, permission) == GrantManager.PERMISSION_GRANTED) {
            // No request is made in this case, and show_rationale is false.
            answer(cbid, GrantManager.PERMISSION_GRANTED, false);
            return;
        }
        // GrantCallback is called once per permission, so the single name asked gets one answer.
        GrantManager.requestPermissions(activity, new String[] { permission }, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                answer(cbid, GrantManager.PERMISSION_GRANTED, false);
            }

            @Override
            public void onDeny(String permission) {
                // A plain denial sets show_rationale true, so the game may explain and ask again;
                // a never-ask denial sets it false.
                answer(cbid, GrantManager.PERMISSIN_DENY, true);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                answer(cbid, GrantManager.PERMISSION_NEVER, false);
            }
        });
    }

    private static void answer(int cbid, int status, boolean showRationale) {
        JSONObject result = new JSONObject();
        JsonUtil.pubObject(result, "status", status);
        JsonUtil.pubObject(result, "show_rationale", showRationale);
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
