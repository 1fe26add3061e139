/*
 * Reports the init outcome; SDKProxy.init sends "ALL" once every adapter has succeeded.
 */
package com.torbenix.unisdk;

public interface InitListener {

    void onInitSuccess(String desc);

    void onInitFailure(String retCode, String retMsg);
}
