package com.torbenix.ejoysdk.modal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The modal's "option" JSON. Each field keeps its default when its key is missing or the JSON is
 * invalid.
 */
public class ModalOption {
    public String message = "";
    public String[] buttons = new String[0];
    public boolean modal = false;

    public ModalOption(String jsonStr) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        message = jsonObj.optString("message", message);
        modal = jsonObj.optBoolean("modal", modal);
        JSONArray array = jsonObj.optJSONArray("buttons");
        if (array != null) {
            buttons = new String[array.length()];
            for (int i = 0; i < buttons.length; i++) {
                buttons[i] = array.optString(i);
            }
        }
    }
}
