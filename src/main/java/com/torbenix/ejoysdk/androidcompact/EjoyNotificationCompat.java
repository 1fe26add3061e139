/*
 * Wraps Notification.Builder calls behind static methods that take the builder as an Object:
 * Builder creates it, the setters configure it in place, and build produces the Notification. Each
 * setter casts its argument and throws ClassCastException for anything not made by Builder.
 */
package com.torbenix.ejoysdk.androidcompact;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Notification builder helpers over the framework Notification.Builder (in place of androidx
 * NotificationCompat). The builder is passed around as an Object.
 */
public class EjoyNotificationCompat {

    /**
     * Creates the builder with no channel, which setChannelId sets separately.
     */
    public static Object Builder(Context context) {
        return new Notification.Builder(context);
    }

    public static void setSmallIcon(Object builder, int icon) {
        ((Notification.Builder) builder).setSmallIcon(icon);
    }

    public static void setContentIntent(Object builder, PendingIntent intent) {
        ((Notification.Builder) builder).setContentIntent(intent);
    }

    public static void setDeleteIntent(Object builder, PendingIntent intent) {
        ((Notification.Builder) builder).setDeleteIntent(intent);
    }

    /**
     * Android 7.0 (N) and later use setCustomContentView; older versions fall back to setContent,
     * which sets the same collapsed custom layout.
     */
    public static void setCustomContentView(Object builder, RemoteViews views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((Notification.Builder) builder).setCustomContentView(views);
        } else {
            ((Notification.Builder) builder).setContent(views);
        }
    }

    public static void setContentTitle(Object builder, CharSequence title) {
        ((Notification.Builder) builder).setContentTitle(title);
    }

    public static void setCustomBigContentView(Object builder, RemoteViews views) {
        ((Notification.Builder) builder).setCustomBigContentView(views);
    }

    public static void setCustomHeadsUpContentView(Object builder, RemoteViews views) {
        ((Notification.Builder) builder).setCustomHeadsUpContentView(views);
    }

    public static void setContent(Object builder, RemoteViews views) {
        ((Notification.Builder) builder).setContent(views);
    }

    /**
     * Takes Notification.DEFAULT_* bit flags, combined with OR, for sound, vibration and lights.
     */
    public static void setDefaults(Object builder, int defaults) {
        ((Notification.Builder) builder).setDefaults(defaults);
    }

    public static void setOngoing(Object builder, boolean ongoing) {
        ((Notification.Builder) builder).setOngoing(ongoing);
    }

    public static void setVibrate(Object builder, long[] pattern) {
        ((Notification.Builder) builder).setVibrate(pattern);
    }

    public static void setSound(Object builder, Uri sound) {
        ((Notification.Builder) builder).setSound(sound);
    }

    public static void setAutoCancel(Object builder, boolean autoCancel) {
        ((Notification.Builder) builder).setAutoCancel(autoCancel);
    }

    /**
     * On Android 8.0 and later the channel id decides which notification channel the notification
     * is posted to.
     */
    public static void setChannelId(Object builder, String channelId) {
        ((Notification.Builder) builder).setChannelId(channelId);
    }

    /**
     * The setters return nothing, so configuration is a series of separate calls that ends with
     * this one.
     */
    public static Notification build(Object builder) {
        return ((Notification.Builder) builder).build();
    }
}
