package com.torbenix.ejoysdk;

/**
 * Runs Lua work on the Lua thread.
 */
public interface LuaCallbackHandler {
    void post(Runnable r);
}
