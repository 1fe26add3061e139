package com.torbenix.unisdk;

/**
 * Where the adapters send their async results and events.
 */
public interface SDKDelegate {

    void onAsyncCallResult(String asyncName, int stateCode, String stateContent, byte[] data);

    void onEvent(String productCode, String eventType, String eventContent, byte[] data);
}
