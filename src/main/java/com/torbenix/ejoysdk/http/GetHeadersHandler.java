package com.torbenix.ejoysdk.http;

import java.util.List;
import java.util.Map;

/**
 * Result of the HEAD request made by HttpClient.getHeaders.
 */
public interface GetHeadersHandler {
    void onSuccess(int statusCode, Map<String, List<String>> headers);

    void onFail(Throwable t);
}
