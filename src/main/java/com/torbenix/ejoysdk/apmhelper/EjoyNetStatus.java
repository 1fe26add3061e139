package com.torbenix.ejoysdk.apmhelper;

/**
 * Network state sent to Lua as "state"; 0 means no network or unknown.
 */
public enum EjoyNetStatus {
    NONE(0),
    WIFI(1),
    MOBILE(2),
    OTHER(3);

    private final int value;

    EjoyNetStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
