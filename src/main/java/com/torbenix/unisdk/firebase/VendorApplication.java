/*
 * Application subclass whose onCreate runs the base application setup and then only logs a debug
 * line under the "firebase" tag.
 */
package com.torbenix.unisdk.firebase;

import android.app.Application;
import android.util.Log;

public class VendorApplication extends Application {

    private static final String TAG = "firebase";


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");


    }
}
