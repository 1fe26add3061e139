/*
 * Reports a payment outcome for each channel and order id; SDKProxy.pay answers every request
 * through onFailure with FAILED.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface PayListener {

    enum PAY_ERROR {
        UNKNOWN,
        CANCEL,
        FAILED
    }

    void onSuccess(String channel, String orderId, JSONObject ext);

    void onFailure(String channel, String orderId, PAY_ERROR pay_error, String msg, JSONObject ext);
}
