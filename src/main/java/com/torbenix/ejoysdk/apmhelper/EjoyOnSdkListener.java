package com.torbenix.ejoysdk.apmhelper;

public interface EjoyOnSdkListener {
    void onNetworkStatusChanged(EjoyNetworkInfo info);
}
