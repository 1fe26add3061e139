// Stand-in for Firebase (com.google.firebase:firebase-common), not on Maven Central.
package com.google.firebase;

public class FirebaseOptions {

    private final String mGcmSenderId;

    FirebaseOptions(String gcmSenderId) {
        mGcmSenderId = gcmSenderId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }
}
