/*
 * Calls Alipay's AuthTask by reflection, so this code compiles and runs whether or not the Alipay
 * SDK is on the classpath. Both entry points go through call. Any failure, including a missing
 * SDK, becomes a result in Alipay's own shape with resultStatus "4000" and a memo saying why, so
 * callers parse one format.
 */
package com.torbenix.ejoysdk.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay sign-in through Alipay's AuthTask, looked up by name: the game links the Alipay SDK or not.
 * Without it the answer is Alipay's own failure form (resultStatus 4000). Blocks; not on the UI thread.
 */
public class AlipayAuthTask {

    private static final String TAG = "AlipayAuthTask";
    private static final String AUTH_TASK = "com.alipay.sdk.app.AuthTask";
    private static final String FAILED = "4000";

    /**
     * Builds a new AuthTask for the activity and invokes the named method with (String, boolean).
     * An exception thrown inside Alipay arrives wrapped by invoke.
     */
    private static Object call(Activity activity, String method, String authInfo, boolean showLoading) throws Exception {
        Class<?> cls = Class.forName(AUTH_TASK);
        Object task = cls.getConstructor(Activity.class).newInstance(activity);
        return cls.getMethod(method, String.class, boolean.class).invoke(task, authInfo, showLoading);
    }

    private static String failure(Exception e) {
        LogUtil.w(TAG, "alipay auth failed: " + e);
        // ClassNotFoundException means the SDK is not linked. Otherwise the cause is reported,
        // which for a wrapped invoke failure is Alipay's own exception; an exception without a
        // cause reads as "null".
        return e instanceof ClassNotFoundException ? "Alipay SDK not available" : String.valueOf(e.getCause());
    }

    public static String auth(Activity activity, String authInfo, boolean showLoading) {
        try {
            return (String) call(activity, "auth", authInfo, showLoading);
        } catch (Exception e) {
            // Mirrors the braced key={value};... text that auth returns, so string parsers see the
            // failure like any other result.
            return "resultStatus={" + FAILED + "};memo={" + failure(e) + "};result={}";
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> authV2(Activity activity, String authInfo, boolean showLoading) {
        try {
            return (Map<String, String>) call(activity, "authV2", authInfo, showLoading);
        } catch (Exception e) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", FAILED);
            result.put("memo", failure(e));
            // An empty result string holds no key=value pairs, so AlipayAuthResult adds no extra
            // fields for it.
            result.put("result", "");
            return result;
        }
    }
}
