package com.torbenix.ejoysdk;

/**
 * The host's JS bridge; it receives Lua's adapter output.
 */
public interface JSHandler {
    void sendToJS(String msg);
}
