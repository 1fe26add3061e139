/*
 * Sends analytics events to Lua's logbus module. uploadEvent folds its params into a map with the
 * event name under "action" and goes through commitEvent, which converts values with toLuaMap and
 * invokes commit_event. With no Lua channel, the event is logged and dropped.
 */
package com.torbenix.ejoysdk.utils;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics ("经分") events, handed to Lua's logbus.
 */
public class JFUtil {

    private static final String TAG = "JFUtil";

    public static void commitEvent(String action, Map<String, ?> data) {
        ISDK lua = EjoySDK.getInstance().getLuaChannel();
        if (lua == null) {
            LogUtil.w(TAG, "lua not ready, event dropped: " + action);
            return;
        }
        lua.invoke("native.modules.logbus", "commit_event", action, toLuaMap(data));
    }

    public static void uploadEvent(String category, String event, Map<String, String> params) {
        // Copies params so the caller's map is untouched; an "action" key already in params is
        // overwritten by event.
        Map<String, Object> data = new HashMap<>(params);
        data.put("action", event);
        commitEvent(category, data);
    }

    // the channel packs String, Integer, Boolean and maps only: other values go as text
    private static Map<String, Object> toLuaMap(Map<String, ?> data) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                v = toLuaMap((Map<String, ?>) v);
            } else if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
                v = ((Long) v).intValue();
            } else if (v != null && !(v instanceof String || v instanceof Integer || v instanceof Boolean)) {
                v = String.valueOf(v);
            }
            out.put(e.getKey(), v);
        }
        return out;
    }
}
