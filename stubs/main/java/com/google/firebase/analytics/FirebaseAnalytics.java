// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), not on Maven Central.
// The app instance id is made once and kept in the app's preferences; logged events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final Context mContext;

    private FirebaseAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    public Task<String> getAppInstanceId() {
        return Task.call(() -> {
            SharedPreferences sp = mContext.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
            String id = sp.getString("app_instance_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("app_instance_id", id).apply();
            }
            return id;
        });
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
