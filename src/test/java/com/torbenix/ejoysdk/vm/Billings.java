package com.torbenix.ejoysdk.vm;

/** Lets tests of other packages set the VM stand-in's billing to paid, and back to unpaid. */
public final class Billings {
    public static void paid(boolean paid) {
        ShadowEjoySDK.paid = paid;
    }
}
