/*
 * Keeps one process-wide call mode chosen by init and forwards UniSDK events, async callbacks and
 * Lua adapter output to it. init must come first: until then mCall is null and every forwarding
 * method throws NullPointerException.
 */
package com.torbenix.ejoysdk;

import android.content.Context;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Holds the current call mode and hands UniSDK events and Lua output to it.
 */
public class SDKCall {
    private static final String TAG = "SDKCall";
    private static final SDKCall sInstance = new SDKCall();

    private Call mCall;

    public static SDKCall getIntance() {
        return sInstance;
    }

    /** "lua" makes a LuaCall, "js" a JSCall. */
    public void init(String callType, Context ctx) {
        LogUtil.d(TAG, "init " + callType);
        // Only the exact string "lua" picks LuaCall; anything else, including null, gives JSCall,
        // and calling init again replaces the mode.
        mCall = "lua".equals(callType) ? new LuaCall() : new JSCall();
        mCall.init(ctx);
    }

    public Call getSDKCall() {
        return mCall;
    }

    public void onUnisdkEvent(String channel, String type, JSONObject json, byte[] data) {
        mCall.onUnisdkEvent(channel, type, json, data);
    }

    public void onUnisdkAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] data) {
        mCall.onUnisdkAsyncCallback(channel, type, cbid, json, data);
    }

    public void onLuaAdapterOutput(String json) {
        mCall.onLuaAdapterOutput(json);
    }
}
