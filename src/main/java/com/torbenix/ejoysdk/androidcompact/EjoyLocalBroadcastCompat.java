/*
 * Keeps a process-wide list of receiver and filter pairs. sendBroadcast collects the matches under
 * the list lock, then posts each delivery to UIHandler and checks again at delivery time that the
 * registration is still listed.
 */
package com.torbenix.ejoysdk.androidcompact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torbenix.ejoysdk.utils.UIHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcast bus (like androidx LocalBroadcastManager): intents never leave the process.
 * One bus for the whole process, so senders and receivers may pass any context. Matching receivers
 * get the intent on the main looper.
 */
public class EjoyLocalBroadcastCompat {

    private static final String TAG = "EjoyLocalBroadcast";

    /**
     * Guarded by its own monitor; every read and write, including the check made at delivery time,
     * synchronizes on it.
     */
    private static final List<Registration> sRegistrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (sRegistrations) {
            // There is no duplicate check: registering the same receiver twice adds two entries,
            // so it gets each matching intent twice.
            sRegistrations.add(new Registration(receiver, filter));
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        synchronized (sRegistrations) {
            // Walks backwards so that removing an entry doesn't skip the next one; every entry for
            // the receiver is removed, whatever its filter.
            for (int i = sRegistrations.size() - 1; i >= 0; i--) {
                if (sRegistrations.get(i).receiver == receiver) {
                    sRegistrations.remove(i);
                }
            }
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final List<Registration> matched = new ArrayList<>();
        synchronized (sRegistrations) {
            for (Registration r : sRegistrations) {
                // IntentFilter.match returns a negative code on a mismatch and a positive match
                // category otherwise.
                if (r.filter.match(appContext.getContentResolver(), intent, false, TAG) >= 0) {
                    matched.add(r);
                }
            }
        }
        // onReceive runs outside the lock, so a receiver may register, unregister or send from
        // inside it without deadlocking.
        for (final Registration r : matched) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A receiver unregistered in the meantime gets nothing
                    synchronized (sRegistrations) {
                        // contains compares the Registration object itself, so a receiver that was
                        // unregistered and then registered again still misses intents matched
                        // before.
                        if (!sRegistrations.contains(r)) {
                            return;
                        }
                    }
                    r.receiver.onReceive(appContext, intent);
                }
            });
        }
    }
}
