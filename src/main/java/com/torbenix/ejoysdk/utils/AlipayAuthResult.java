package com.torbenix.ejoysdk.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Alipay's authV2 result ("resultStatus", "memo", "result") as JSON for the page; the pairs of
 * "result" (auth_code, result_code, alipay_open_id, user_id ...) become fields too.
 */
public class AlipayAuthResult {

    private final JSONObject json = new JSONObject();

    /**
     * removeBrackets drops the quotes around the values of "result".
     */
    public AlipayAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        for (Map.Entry<String, String> e : rawResult.entrySet()) {
            JsonUtil.pubObject(json, e.getKey(), e.getValue());
        }
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String v = pair.substring(eq + 1);
            if (removeBrackets && v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            JsonUtil.pubObject(json, pair.substring(0, eq), v);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
