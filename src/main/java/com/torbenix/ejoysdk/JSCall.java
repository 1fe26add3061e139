package com.torbenix.ejoysdk;

/**
 * Call mode of a host that talks to Lua through a JS bridge (and of EjoySDKAPI, with no handler).
 * UniSDK events, async results and Lua's adapter output go as in LuaCall.
 */
public class JSCall extends LuaCall {

    public void setJSHandler(JSHandler handler) {
        setHandler(handler);
    }

    /** A Base64 message for Lua. */
    public void onJSMessage(String msg) {
        dispatchLuaMessage(msg);
    }
}
