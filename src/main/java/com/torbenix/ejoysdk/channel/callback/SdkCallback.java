/*
 * Turns a raw Lua reply into typed callbacks: onResp reads the LuaResponse code and calls
 * onSuccess for 200, onMsg for 999 and onFail for any other code, so a subclass implements only
 * the two abstract handlers.
 */
package com.torbenix.ejoysdk.channel.callback;

import com.torbenix.ejoysdk.lua.ILuaCallback;
import com.torbenix.ejoysdk.lua.LuaResponse;
import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * A typed reply target: code 200 gives onSuccess with the data, 999 a message, any other code
 * onFail.
 */
public abstract class SdkCallback<T> implements ILuaCallback<Object> {
    private static final String TAG = "SdkCallback";

    public abstract void onSuccess(T data);

    public abstract void onFail(int code, String msg);

    public void onMsg(String msg, Object data) {
        LogUtil.d(TAG, "msg: " + msg + ", data: " + data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResp(Object resp) {
        // Any reply that is not a LuaResponse throws ClassCastException here.
        LuaResponse response = (LuaResponse) resp;
        if (response.code == 200) {
            // Unchecked: data of the wrong type fails only where the subclass uses it as T.
            onSuccess((T) response.data);
        } else if (response.code == 999) {
            onMsg(response.msg, response.data);
        } else {
            onFail(response.code, response.msg);
        }
    }

    @Override
    public boolean isRetained() {
        return false;
    }
}
