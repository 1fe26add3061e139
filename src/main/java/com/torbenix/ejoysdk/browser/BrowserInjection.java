package com.torbenix.ejoysdk.browser;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Per-page items of the "injection" JSON: each key is a URL prefix or a regular expression, its
 * value the item for the pages it matches ("transparent", "startupData", ...). A page with no
 * matching item is not whitelisted for the JS bridge.
 */
public class BrowserInjection {
    private static final String TAG = "BrowserInjection";
    private JSONObject items = new JSONObject();

    public BrowserInjection(String json) {
        try {
            items = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            // Bad or missing JSON leaves no item, so no page matches.
            LogUtil.w(TAG, "invalid injection: " + json);
        }
    }

    /**
     * The item of the first key that is a prefix of the url or a pattern found in it; null when none
     * matches.
     */
    public JSONObject getItemByUrl(String url) {
        if (url == null) {
            return null;
        }
        Iterator<String> keys = items.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = items.optJSONObject(key);
            if (item == null) {
                continue;
            }
            if (url.startsWith(key)) {
                return item;
            }
            try {
                if (Pattern.compile(key).matcher(url).find()) {
                    return item;
                }
            } catch (PatternSyntaxException e) {
                // A key that is no pattern only matches as a prefix.
            }
        }
        return null;
    }
}
