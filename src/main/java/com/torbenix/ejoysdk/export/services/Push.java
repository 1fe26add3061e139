/*
 * Schedules and removes local notifications through the push.ejoysdk_push module.
 * addLocalNotification returns the new notification's id directly from syncInvoke, while
 * asyncAddLocalNotification delivers it to a callback. The remove and print calls take no callback
 * and report nothing.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Push extends Service {

    public Push(ISDK sdk) {
        super(sdk);
    }

    public abstract static class AsyncAddLocalNotificationCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(long id);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                // optLong gives 0 for a missing or non-numeric element 0. An exception thrown from
                // onResult is printed rather than passed to onFailure.
                long id = result.optLong(0);
                onResult(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    public long addLocalNotification(String content,
                                     String subtitle,
                                     JSONObject trigger,
                                     JSONObject option,
                                     JSONObject extra) {
        // syncInvoke is asked for a Long, and the result is unboxed so the method returns the id
        // as a primitive long.
        return handler.syncInvoke("push.ejoysdk_push", "add_local_notification", Long.class, content, subtitle, trigger, option, extra).longValue();
    }

    public void asyncAddLocalNotification(String content,
                                          String subtitle,
                                          JSONObject trigger,
                                          JSONObject option,
                                          JSONObject extra,
                                          AsyncAddLocalNotificationCallback cb) {

        handler.invoke("push.ejoysdk_push", "async_add_local_notification", content, subtitle, trigger, option, extra, cb);
    }

    /**
     * Takes the id as a String although the add methods produce a long, so callers convert it
     * themselves, e.g. with String.valueOf(id).
     */
    public void removeLocalNotification(String id) {
        handler.invoke("push.ejoysdk_push", "remove_local_notification", id);
    }

    public void removeAllLocalNotification() {
        handler.invoke("push.ejoysdk_push", "remove_all_local_notification");
    }

    public void printAllLocalNotification() {
        handler.invoke("push.ejoysdk_push", "print_all_local_notification");
    }
}
