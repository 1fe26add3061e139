package com.torbenix.ejoysdk.http;

/**
 * HTTP verbs; toString() gives the verb as HttpURLConnection.setRequestMethod wants it.
 */
public enum HttpRequestMethod {
    GET,
    POST,
    PUT
}
