package com.torbenix.ejoysdk.ejoylog;

import android.content.pm.ApplicationInfo;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Facade of the SDK's log files. Once Lua opens the log, every line logged through LogUtil is
 * also written to the files.
 */
public class EjoyLog {

    private static final String TAG = "EjoyLog";

    // The SDK runs in debug mode: set from the app's debuggable flag at init
    public static boolean ejoysdkDebuggable;

    private static EjoySDKLogStorage sStorage;

    public static void init(EjoyLogConfig config) {
        sStorage = EjoySDKLogStorage.instance(config);
        ApplicationInfo info = EjoySDK.getInstance().getCtx().getApplicationInfo();
        ejoysdkDebuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        LogUtil.debuggable = ejoysdkDebuggable;
    }

    /**
     * Starts writing LogUtil's lines to the log files.
     */
    public static void openLog(JSONObject params) {
        LogUtil.i(TAG, "open log " + params + ", dir " + sStorage.getDir());
        LogUtil.fileSink = new LogUtil.Sink() {
            @Override
            public void write(int priority, String tag, String msg) {
                sStorage.write(tag + ": " + msg, null, priority);
            }
        };
    }

    /**
     * Like openLog; answers {"succ": true, "path": the log dir}.
     */
    public static void openLogWithConfig(int cbid, JSONObject params, byte[] chunk) {
        openLog(params);
        JSONObject ret = new JSONObject();
        JsonUtil.pubObject(ret, "succ", true);
        JsonUtil.pubObject(ret, "path", sStorage.getDir().getAbsolutePath());
        LuaCall.onAsyncCallResponse(cbid, ret, null);
    }

    /**
     * Answers {"file": path of the file being written}.
     */
    public static void getCurrnetLogFile(int cbid, JSONObject params, byte[] chunk) {
        JSONObject ret = new JSONObject();
        JsonUtil.pubObject(ret, "file", sStorage.getCurrentLogFile().getAbsolutePath());
        LuaCall.onAsyncCallResponse(cbid, ret, null);
    }

    /**
     * Answers {"files": [paths of the log files, oldest first]}.
     */
    public static void getLogFiles(int cbid, JSONObject params, byte[] chunk) {
        JSONArray files = new JSONArray();
        for (File f : EjoyLogThread.listLogFiles(sStorage.getDir())) {
            files.put(f.getAbsolutePath());
        }
        JSONObject ret = new JSONObject();
        JsonUtil.pubObject(ret, "files", files);
        LuaCall.onAsyncCallResponse(cbid, ret, null);
    }

    public static void flush() {
        sStorage.flush();
    }

    public static void scrollFileName() {
        sStorage.scrollFileName();
    }
}
