package com.torbenix.ejoysdk.push;

import android.text.TextUtils;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Turns the right-icon press of a progress notification into an event for Lua. The notification's
 * ext names it: {"action": event name, "params": {...}}. Events wait in LocalNotificationManager's
 * queue while Lua is not up.
 */
public class LocalNotificationLuaActionHandler {
    private static final String TAG = "LocalNotificationLuaActionHandler";

    public static class LuaAction {
        String action;
        JSONObject params;

        /**
         * Null when ext is not JSON or names no action.
         */
        public static LuaAction parseLuaAction(String ext) {
            try {
                JSONObject json = new JSONObject(ext);
                LuaAction luaAction = new LuaAction();
                luaAction.action = json.optString("action");
                luaAction.params = json.optJSONObject("params");
                if (luaAction.params == null) {
                    luaAction.params = new JSONObject();
                }
                return TextUtils.isEmpty(luaAction.action) ? null : luaAction;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public void handle(LuaAction luaAction) {
        LogUtil.i(TAG, "handle lua action: " + luaAction.action);
        LocalNotificationManager.onEvent(luaAction.action, luaAction.params);
    }
}
