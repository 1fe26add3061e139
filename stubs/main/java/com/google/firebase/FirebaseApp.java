// Stand-in for Firebase (com.google.firebase:firebase-common), not on Maven Central.
// Reads its options from the string resources google_app_id and gcm_defaultSenderId, as the real one
// does; without google_app_id it is not initialized.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    private final Context mContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context, FirebaseOptions options) {
        mContext = context;
        mOptions = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            // the app is configured when its google_app_id resource is there
            if (string(context, "google_app_id") == null) {
                return null;
            }
            sInstance = new FirebaseApp(context.getApplicationContext(), new FirebaseOptions(string(context, "gcm_defaultSenderId")));
        }
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sInstance;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
