package com.torbenix.ejoysdk.broadcast;

import android.content.Context;
import android.content.Intent;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Sends system broadcasts for Lua (SEND_BROADCAST): params {"action": ..., "extras": {...}}.
 */
public class BroadcastManager {

    private static final String TAG = "BroadcastManager";

    private static final BroadcastManager sInstance = new BroadcastManager();

    private Context mContext;

    public static BroadcastManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public void sendBroadcast(JSONObject params) {
        Intent intent = new Intent(params.optString("action"));
        JSONObject extras = params.optJSONObject("extras");
        if (extras != null) {
            Iterator<String> keys = extras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = extras.opt(key);
                if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else if (value instanceof Long) {
                    intent.putExtra(key, (Long) value);
                } else if (value instanceof Number) {
                    intent.putExtra(key, ((Number) value).doubleValue());
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }
        LogUtil.d(TAG, "sendBroadcast " + intent);
        mContext.sendBroadcast(intent);
    }
}
