package com.torbenix.ejoysdk.utils;

import android.util.Log;

/**
 * Log wrapper of the SDK; the one-argument forms use the SDK's tag. Debug lines show only when
 * the SDK is debuggable; once EjoyLog opens the log files, every line shown also goes there.
 */
public class LogUtil {

    private static final String TAG = "EjoySDK";

    // Set by EjoyLog (EjoyLog.ejoysdkDebuggable)
    public static volatile boolean debuggable;

    // Set by EjoyLog.openLog
    public static volatile Sink fileSink;

    public interface Sink {
        void write(int priority, String tag, String msg);
    }

    public static void d(String tag, String msg) {
        if (debuggable) {
            log(Log.DEBUG, tag, msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        String text = String.valueOf(msg);
        Log.println(priority, tag, text);
        Sink sink = fileSink;
        if (sink != null) {
            sink.write(priority, tag, text);
        }
    }
}
