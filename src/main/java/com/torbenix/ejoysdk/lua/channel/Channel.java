package com.torbenix.ejoysdk.lua.channel;

import com.torbenix.ejoysdk.lua.export.ISDK;

/**
 * A two-way channel to Lua: ISDK calls out, sendToJS for the replies.
 */
public abstract class Channel implements ISDK {
    public abstract void sendToJS(String str);
}
