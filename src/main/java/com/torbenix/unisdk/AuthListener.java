/*
 * Callbacks a host registers for each channel's login outcome, logout and account switch; SDKProxy
 * reports every login as FAILED and passes logout straight back.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface AuthListener {

    enum AUTH_ERROR {
        UNKNOWN,
        CANCEL,
        FAILED
    }

    void onLoginSuccess(UserInfo userInfo, JSONObject ext_params);

    void onLoginFailure(String channel, AUTH_ERROR auth_error, String msg, JSONObject ext_params);

    void onLogout(String channel, JSONObject ext_params);

    void onSwitch(UserInfo userInfo, JSONObject ext_params);
}
