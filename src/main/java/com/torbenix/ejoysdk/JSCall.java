package com.torbenix.ejoysdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Call mode of a host that talks to Lua through a JS bridge (and of EjoySDKAPI, with no handler).
 */
public class JSCall extends Call {
    private static final String[] UNISDK_EVENTS = {"login", "logout", "pay", "event", "init", "exit", "switch"};

    private final Map<String, Integer> unisdkEvents = new HashMap<>();
    private JSHandler handler;

    public void setJSHandler(JSHandler handler) {
        this.handler = handler;
    }

    /** A Base64 message for Lua, as LuaCall.dispatchLuaMessage sends it. */
    public void onJSMessage(String msg) {
        EjoySDK.getInstance().onLuaCallback("LUA_CALL_EVENT", 2, msg, null);
    }

    @Override
    void init(Context context) {
        // Ids 1..7, the same as LuaCall's UNISDK_EVENT_* constants.
        for (int i = 0; i < UNISDK_EVENTS.length; i++) {
            unisdkEvents.put(UNISDK_EVENTS[i], i + 1);
        }
    }

    @Override
    void onLuaAdapterOutput(String json) {
        super.onLuaAdapterOutput(json);
        if (null != handler) {
            handler.sendToJS(json);
        }
    }

    @Override
    void onUnisdkEvent(String channel, String type, JSONObject json, byte[] bytes) {
        EjoySDK.getInstance().onLuaCallback("UNISDK_EVENT", unisdkEvents.get(type), json, bytes);
    }

    @Override
    void onAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] bytes) {
        EjoySDK.getInstance().onLuaCallback("ASYNC_CALL", Integer.valueOf(cbid), json, bytes);
    }

    @Override
    void onEvent(String channel, String type, JSONObject json, byte[] bytes) {
        onUnisdkEvent(channel, "event", json, bytes);
    }

    @Override
    void onUnisdkAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] bytes) {
        onAsyncCallback(channel, type, cbid, json, bytes);
    }
}
