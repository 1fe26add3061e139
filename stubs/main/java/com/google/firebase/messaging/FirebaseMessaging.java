// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), not on Maven Central.
// The registration token is made once and kept in the app's preferences; topics are kept in a set.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private final FirebaseApp mApp;
    /**
     * Topics stay only in memory here; the real library registers them with the server.
     */
    private final Set<String> mTopics = new HashSet<>();

    private FirebaseMessaging(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public Task<String> getToken() {
        return Task.call(() -> {
            SharedPreferences sp = mApp.getApplicationContext().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
            String token = sp.getString("token", null);
            if (token == null) {
                // Made locally from the sender id and a random UUID; the real library gets its
                // token from Firebase servers.
                token = mApp.getOptions().getGcmSenderId() + ":" + UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString("token", token).apply();
            }
            return token;
        });
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Task.call(() -> {
            checkTopic(topic);
            mTopics.add(topic);
            return null;
        });
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Task.call(() -> {
            checkTopic(topic);
            mTopics.remove(topic);
            return null;
        });
    }

    private static void checkTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }
}
