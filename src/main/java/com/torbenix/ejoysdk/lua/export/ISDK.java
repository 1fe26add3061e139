package com.torbenix.ejoysdk.lua.export;

/**
 * Calls a Lua module function by name.
 */
public interface ISDK {
    <T> T syncInvoke(String module, String method, Class<T> expectedResultType, Object... data);

    boolean invoke(String module, String method, Object... data);
}
