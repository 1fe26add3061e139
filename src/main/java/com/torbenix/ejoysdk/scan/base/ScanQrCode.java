/*
 * A result callback is made per scan call and turns each outcome into a {code, text|msg} JSON
 * answered to Lua under that call's cbid. With the camera permission already granted the scanner
 * activity starts at once; otherwise the permission request either starts it on grant or answers
 * -3 on either kind of denial. All state per scan lives in the callbacks, so the shared instance
 * keeps nothing between calls.
 */
package com.torbenix.ejoysdk.scan.base;

import android.Manifest;
import android.app.Activity;

import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * QRCODE_SCAN: gets the camera permission, opens ScanQrCodeActivity and answers cbid once:
 * {"code":0,"text":...} when a code is read, {"code":1,"msg":"cancel"} when the user leaves,
 * {"code":-1,"msg":...} for a picked picture without a code, {"code":-2,"msg":...} for a camera
 * error and {"code":-3,"msg":...} without the camera permission.
 */
public class ScanQrCode {
    private static final String TAG = "ScanQrCode";
    private static ScanQrCode sInstance;

    /**
     * Created lazily under the class lock, so concurrent first callers still share one instance.
     */
    public static synchronized ScanQrCode getInstance() {
        if (sInstance == null) {
            sInstance = new ScanQrCode();
        }
        return sInstance;
    }

    public void scan(final Activity activity, final int cbid, JSONObject params) {
        // Built before the permission check so the same callback serves both the immediate start
        // and the start after a grant; it captures cbid, so every answer goes to this scan's
        // caller.
        final ScanQrCodeEngine.OnResultCallback callback = new ScanQrCodeEngine.OnResultCallback() {
            @Override
            public void onScanResult(String text) {
                answer(cbid, 0, "text", text);
            }

            @Override
            public void onScanError(Exception e) {
                // String.valueOf turns a missing exception message into text, so the msg value is
                // never null.
                answer(cbid, -2, "msg", String.valueOf(e.getMessage()));
            }

            @Override
            public void onScanCancel() {
                answer(cbid, 1, "msg", "cancel");
            }

            @Override
            public void onScanFail(int code, String message) {
                // The scanner supplies the code itself here, unlike the fixed codes of the other
                // outcomes.
                answer(cbid, code, "msg", message);
            }
        };
        if (GrantManager.checkPermission(activity, Manifest.permission.CAMERA) == GrantManager.PERMISSION_GRANTED) {
            ScanQrCodeActivity.start(activity, callback);
            return;
        }
        GrantManager.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                ScanQrCodeActivity.start(activity, callback);
            }

            @Override
            public void onDeny(String permission) {
                answer(cbid, -3, "msg", "camera permission denied");
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                // Same answer as a plain denial, so Lua cannot tell the two apart.
                answer(cbid, -3, "msg", "camera permission denied");
            }
        });
    }

    /**
     * Every outcome passes through here, so each answer has "code" plus exactly one of "text" or
     * "msg".
     */
    private static void answer(int cbid, int code, String key, String value) {
        LogUtil.i(TAG, "scan answer code: " + code + " ," + key + ": " + value);
        JSONObject result = new JSONObject();
        JsonUtil.pubObject(result, "code", code);
        JsonUtil.pubObject(result, key, value);
        LuaCall.onAsyncCallResponse(cbid, result, null);
    }
}
