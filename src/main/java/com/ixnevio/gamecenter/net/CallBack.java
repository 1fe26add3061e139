package com.ixnevio.gamecenter.net;

/**
 * Receives the body of an HttpConnect request, on a worker thread; "" when the request failed.
 */
public interface CallBack {
    void callBack(String response);
}
