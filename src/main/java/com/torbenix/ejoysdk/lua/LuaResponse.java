package com.torbenix.ejoysdk.lua;

import org.json.JSONObject;

/**
 * A reply from Lua: plain (the callback's arguments, code 200) or formatted ({code,msg,data}).
 */
public class LuaResponse {
    public int code = 200;
    public String msg;
    public Object data;
    public boolean succ = true;

    public LuaResponse(boolean formatted, Object params) {
        if (formatted) {
            JSONObject obj = (JSONObject) params;
            code = obj.optInt("code");
            msg = obj.optString("msg");
            data = obj.opt("data");
            succ = code == 200;
        } else {
            data = params;
        }
    }
}
