package com.torbenix.ejoysdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts to the main looper, in order; a post never runs inline.
 */
public class UIHandler {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        sHandler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        sHandler.postDelayed(r, delayMs);
    }
}
