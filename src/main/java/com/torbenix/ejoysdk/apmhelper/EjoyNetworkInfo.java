package com.torbenix.ejoysdk.apmhelper;

/**
 * A snapshot of the network state.
 */
public class EjoyNetworkInfo {

    private final EjoyNetStatus netStatus;

    EjoyNetworkInfo(EjoyNetStatus netStatus) {
        this.netStatus = netStatus;
    }

    public EjoyNetStatus getNetStatus() {
        return netStatus;
    }
}
