/*
 * Holds CheckCallback, whose onFinish signals that a check has completed.
 */
package com.torbenix.unisdk.privacy;

public class Checker {

    public interface CheckCallback {
        void onFinish();
    }
}
