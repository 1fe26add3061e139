/*
 * Requests campaign center lists and page lists from the Lua module activity.campaign_center. Each
 * callback turns the positional reply [ok, list] into a JSONObject array for onResult when ok is
 * true. Otherwise, or when onResult throws, the reply is reread as [ok, code, message] for
 * onFailure. Unlike the badge callbacks, transport failures keep their code and message.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignCenter extends Service {
    public CampaignCenter(ISDK handler) {
        super(handler);
    }

    public void getCenterList(String[] gameIds, GetCenterListCallback callback) {
        handler.invoke("activity.campaign_center", "get_center_list", gameIds, callback);
    }
    public void getPageList(String gameId, String orgId, GetPageListCallback callback) {
        handler.invoke("activity.campaign_center", "get_page_list", gameId, orgId, callback);
    }

    /**
     * Keeps the reply's length and order, so indexes line up: [{"id":1}, 5] becomes [{"id":1},
     * null]. A null input, which optJSONArray gives when element 1 is missing or not an array,
     * returns null, so onResult can receive null data with ok true.
     */
    private static JSONObject[] objects(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        JSONObject[] data = new JSONObject[arr.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = arr.optJSONObject(i);
        }
        return data;
    }

    public static abstract class GetCenterListCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean ok, JSONObject[] data);

        public void onFailure(boolean ok, int errCode, String errMsg) {

        }

        public final void onSuccess(JSONArray argv) {
            try {
                boolean ok = argv.optBoolean(0);
                // A Lua list arrives as a JSONArray; its non-object elements become null.
                JSONObject[] data = objects(argv.optJSONArray(1));
                if (ok == true) {
                    onResult(ok, data);
                    return;
                }
            } catch (Exception e) {

            }
            // Here element 1, the list on success, is read as an int code, so a reply like [false,
            // 7, "closed"] yields onFailure(false, 7, "closed").
            onFailure(argv.optBoolean(0), argv.optInt(1), argv.optString(2));
        }

        public final void onFail(int errCode, String errMsg) {
            // A transport failure passes false with the received code and message.
            onFailure(false, errCode, errMsg);
        }

        public final boolean isRetained() {
            return false;
        }
    }

    /**
     * Unpacks replies exactly as GetCenterListCallback does, including passing transport codes
     * through.
     */
    public static abstract class GetPageListCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean ok, JSONObject[] data);

        public void onFailure(boolean ok, int errCode, String errMsg) {

        }

        public final void onSuccess(JSONArray argv) {
            try {
                boolean ok = argv.optBoolean(0);
                JSONObject[] data = objects(argv.optJSONArray(1));
                if (ok == true) {
                    onResult(ok, data);
                    return;
                }
            } catch (Exception e) {

            }
            onFailure(argv.optBoolean(0), argv.optInt(1), argv.optString(2));
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure(false, errCode, errMsg);
        }

        public final boolean isRetained() {
            return false;
        }
    }
}
