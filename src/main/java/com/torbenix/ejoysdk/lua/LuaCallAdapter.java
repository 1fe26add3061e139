package com.torbenix.ejoysdk.lua;

import com.torbenix.ejoysdk.lua.channel.JavaChannel;
import com.torbenix.ejoysdk.lua.export.ISDK;

/**
 * The SDK's channel to Lua: calls go out through one JavaChannel, and Lua's adapter output comes
 * back to it.
 */
public class LuaCallAdapter implements ISDK {
    private final JavaChannel channel = new JavaChannel();

    @Override
    public <T> T syncInvoke(String module, String method, Class<T> expectedResultType, Object... data) {
        return channel.syncInvoke(module, method, expectedResultType, data);
    }

    @Override
    public boolean invoke(String module, String method, Object... data) {
        return channel.invoke(module, method, data);
    }

    public void onLuaAdapterOutput(String json) {
        channel.sendToJS(json);
    }
}
