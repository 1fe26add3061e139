package com.torbenix.ejoysdk.http;

/**
 * Result of HttpClient.addCert.
 */
public interface AddCAHandler {
    void onSuccess();

    void onFailure();
}
