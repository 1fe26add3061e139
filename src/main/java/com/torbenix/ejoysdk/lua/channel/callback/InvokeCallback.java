/*
 * Fixes isRetained to false, so subclasses supply only onResp and are never kept cached after
 * replying.
 */
package com.torbenix.ejoysdk.lua.channel.callback;

import com.torbenix.ejoysdk.lua.ILuaCallback;

/**
 * A one-shot reply target.
 */
public abstract class InvokeCallback<T> implements ILuaCallback<T> {
    @Override
    public boolean isRetained() {
        return false;
    }
}
