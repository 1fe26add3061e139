package com.torbenix.ejoysdk.lua;

/**
 * A reply target cached under its _func_id; retained ones stay cached after a successful reply.
 */
public interface ILuaCallback<T> {
    void onResp(T resp);

    boolean isRetained();
}
