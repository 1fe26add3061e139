/*
 * Holds browser options parsed from a JSON string. Each field starts at the default shown here and
 * is replaced only when its key is present. Invalid JSON is logged and leaves every field at its
 * default. toJSONObject writes only compactMode and closeEventData, so the other options are not
 * carried through it.
 */
package com.torbenix.ejoysdk.browser;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserOption {
    public boolean compactMode = false;
    public boolean hideCloseBtn = false;
    public boolean statOpen = true;
    public boolean statPerformance = false;
    public boolean statError = true;
    public boolean useCutout = false;
    public JSONObject toolbarConfig = null;
    public String closeEventData = "";
    public String fallbackUrl = "";
    public String webViewId = "";
    public String fromSource = "";
    public boolean disableBackKeyPress = false;
    public String backKeyAction = "";

    /**
     * Keys differ from field names: most are snake_case, but compactMode and closeEventData keep
     * camelCase.
     */
    public BrowserOption(String jsonStr) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        compactMode = jsonObj.optBoolean("compactMode", compactMode);
        hideCloseBtn = jsonObj.optBoolean("hide_close_btn", hideCloseBtn);
        statPerformance = jsonObj.optBoolean("stat_performance", statPerformance);
        statOpen = jsonObj.optBoolean("stat_open", statOpen);
        statError = jsonObj.optBoolean("stat_error", statError);
        closeEventData = jsonObj.optString("closeEventData", closeEventData);
        fallbackUrl = jsonObj.optString("fallback_url", fallbackUrl);
        useCutout = jsonObj.optBoolean("use_cutout", useCutout);
        webViewId = jsonObj.optString("webview_id", webViewId);
        fromSource = jsonObj.optString("from_source", fromSource);
        // These two fall back to literal defaults instead of the current field values, which hold
        // the same values here.
        disableBackKeyPress = jsonObj.optBoolean("disable_backkey_press", false);
        backKeyAction = jsonObj.optString("backkey_action", "");
        // Null when the toolbar key is missing or its value is not an object.
        toolbarConfig = jsonObj.optJSONObject("toolbar");
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("compactMode", compactMode);
            obj.put("closeEventData", closeEventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
