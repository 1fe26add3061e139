/*
 * Requests product information and starts purchases through the ejoysdk_gangplank module.
 * getProductInfos passes a callback that splits the reply into a success path and a failure path.
 * pay sends the product, order, amount and extra parameters and gets nothing back.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pay extends Service {

    public Pay(ISDK sdk) {
        super(sdk);
    }

    public void getProductInfos(String productIds, GetProductInfosCallback cb) {
        handler.invoke("ejoysdk_gangplank", "get_product_list", productIds, cb);
    }

    public abstract static class GetProductInfosCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean success, JSONObject data);
        public void onFailure(boolean success, int ret, String error) {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        /**
         * A reply whose element 0 is true goes to onResult, with element 1 as the data. Any other
         * reply, or an exception from onResult, falls through to onFailure with elements 0 to 2,
         * e.g. [false, 3, "x"] gives onFailure(false, 3, "x").
         */
        @Override public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                if (success) {
                    onResult(success, data);
                    return;
                }
            } catch (Exception e) {

            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }
        @Override public final void onFail(int error, String msg) {
            // A failed call always maps to the fixed values false, 0 and null, so ret 0 alone does
            // not identify the cause.
            onFailure(false, 0, null);
        }
    }

    public void pay(String productId, String orderId, int amount, JSONObject extraParams) {
        handler.invoke("ejoysdk_gangplank", "pay", productId, orderId, amount, extraParams);
    }
}
