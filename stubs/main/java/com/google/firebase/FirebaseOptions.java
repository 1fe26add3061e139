// Stand-in for Firebase (com.google.firebase:firebase-common), not on Maven Central.
package com.google.firebase;

public class FirebaseOptions {

    private final String mApplicationId;
    private final String mGcmSenderId;

    FirebaseOptions(String applicationId, String gcmSenderId) {
        mApplicationId = applicationId;
        mGcmSenderId = gcmSenderId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }
}
