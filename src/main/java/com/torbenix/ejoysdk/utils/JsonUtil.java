/*
 * Wraps org.json calls that throw, so callers get a logged warning instead: a failed put is only
 * logged, and text that does not parse as a JSON object yields null.
 */
package com.torbenix.ejoysdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String TAG = "JsonUtil";

    public static void pubObject(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            LogUtil.w(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }

    public static JSONObject toJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            LogUtil.w(TAG, "not a json object: " + json);
            return null;
        }
    }
}
