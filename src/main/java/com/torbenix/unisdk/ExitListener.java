/*
 * Reports each channel's exit outcome; SDKProxy.exit answers with onExit at once.
 */
package com.torbenix.unisdk;

public interface ExitListener {

    void onExit(String channel);

    void onCancel(String channel);
}
