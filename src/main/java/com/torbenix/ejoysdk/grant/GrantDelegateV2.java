/*
 * Answers a Lua query for several permissions: granted ones go into statuses at once, the rest are
 * asked in one GrantManager request, and a countdown shared with the callback sends the reply when
 * the last result arrives.
 */
package com.torbenix.ejoysdk.grant;

import android.app.Activity;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CHECK_PERMISSION_V2: several permissions at once. Those of params.permissions not yet granted
 * are asked for in one request; cbid gets {"permissions": {name: 1|0|-1, ...}} once every one
 * has its status.
 */
public class GrantDelegateV2 {

    public static void checkPermission(final int cbid, JSONObject params) {
        Activity activity = EjoySDK.getInstance().getCtx();
        // A missing permissions array skips the loop and leaves ask empty, so an empty permissions
        // object is sent at once.
        JSONArray names = params.optJSONArray("permissions");
        final JSONObject statuses = new JSONObject();
        ArrayList<String> ask = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) {
            String permission = names.optString(i);
            if (GrantManager.checkPermission(activity, permission) == GrantManager.PERMISSION_GRANTED) {
                // statuses is keyed by name, so a name listed twice keeps one entry.
                JsonUtil.pubObject(statuses, permission, GrantManager.PERMISSION_GRANTED);
            } else {
                ask.add(permission);
            }
        }
        if (ask.isEmpty()) {
            answer(cbid, statuses);
            return;
        }
        // A one-element array lets the anonymous callback decrement the count; e.g. with three
        // names asked, the answer goes out only after the third result.
        final int[] left = { ask.size() };
        GrantManager.requestPermissions(activity, ask.toArray(new String[0]), new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                done(permission, GrantManager.PERMISSION_GRANTED);
            }

            @Override
            public void onDeny(String permission) {
                done(permission, GrantManager.PERMISSIN_DENY);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                done(permission, GrantManager.PERMISSION_NEVER);
            }

            private void done(String permission, int status) {
                // statuses already holds the granted names, so the reply merges both groups.
                JsonUtil.pubObject(statuses, permission, status);
                if (--left[0] == 0) {
                    answer(cbid, statuses);
                }
            }
        });
    }

    private static void answer(int cbid, JSONObject statuses) {
        JSONObject result = new JSONObject();
        JsonUtil.pubObject(result, "permissions", statuses);
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
