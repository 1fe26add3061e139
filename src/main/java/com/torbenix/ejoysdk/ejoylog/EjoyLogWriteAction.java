package com.torbenix.ejoysdk.ejoylog;

import org.json.JSONObject;

/**
 * A log entry: text, or a JSON object with its type, and where and when it was logged.
 */
class EjoyLogWriteAction {

    String log;
    long localTime;
    // android.util.Log priority
    int flag;
    boolean isMainThread;
    long threadId;
    String threadName;
    boolean isJsonObject;
    JSONObject logObject;
    String preLogType;
}
