/*
 * Answers a Lua callback id with an empty JSON object after a delay posted through UIHandler.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;

import org.json.JSONObject;

/**
 * One-shot timer for Lua (TIMER_ONCE).
 */
public class EjoyTimer {

    private static final String TAG = "EjoyTimer";

    /**
     * Answers cbid with {} once, after params "delay" milliseconds.
     */
    public static void once(final int cbid, JSONObject params, byte[] chunk) {
        // A missing or non-numeric "delay" reads as 0, so the answer is posted without waiting.
        long delay = params.optLong("delay");
        LogUtil.d(TAG, "once cbid=" + cbid + " delay=" + delay);
        UIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LuaCall.onAsyncCallResponse(cbid, new JSONObject(), null);
            }
        }, delay);
    }
}
