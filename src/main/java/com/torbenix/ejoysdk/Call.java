package com.torbenix.ejoysdk;

import android.content.Context;

import com.torbenix.ejoysdk.lua.LuaCallAdapter;

import org.json.JSONObject;

/**
 * One call mode of the bridge: "lua" (LuaCall) or "js" (JSCall).
 */
public abstract class Call {

    /** Lua's reply text goes to the adapter's channel, which answers the waiting callback. */
    void onLuaAdapterOutput(String json) {
        ((LuaCallAdapter) EjoySDK.getInstance().getLuaChannel()).onLuaAdapterOutput(json);
    }

    abstract void init(Context context);

    abstract void onUnisdkEvent(String channel, String type, JSONObject json, byte[] bytes);

    abstract void onAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] bytes);

    abstract void onEvent(String channel, String type, JSONObject json, byte[] bytes);

    abstract void onUnisdkAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] bytes);
}
