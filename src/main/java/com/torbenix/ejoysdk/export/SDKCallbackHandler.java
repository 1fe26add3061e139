/*
 * Callbacks the game implements for EjoySDKAPI results: init, login, enter game, logout, pay and
 * exit each have a success method and a failure method carrying a code and message, and
 * onQueueUpdate reports queue messages with a number.
 */
package com.torbenix.ejoysdk.export;

import org.json.JSONObject;

/**
 * The game's callbacks for EjoySDKAPI.
 */
public interface SDKCallbackHandler {
    void onInitSuccess();

    void onInitFailed(int code, String msg);

    void onLoginSuccess(JSONObject userinfo);

    void onLoginFailed(int code, String msg, JSONObject body);

    void onEnterGameSuccess(JSONObject userinfo);

    void onEnterGameFail(int code, String msg, JSONObject body);

    void onLogoutSuccess();

    void onLogoutFailed(int code, String msg);

    void onPaySuccess(String orderId, JSONObject ext);

    void onPayFail(int code, String msg, String orderId, JSONObject ext);

    void onExitSuccess();

    void onExitFail(int code, String msg);

    void onQueueUpdate(String msg, int queueNum);
}
