/*
 * One JSON payload {title, content, ext} is built from the alarm's extras and serves both paths:
 * the in-app event when the notification is held back, or the delivery event after posting. Only
 * the posting path builds a channel and a tap intent, and there the notify id is both the
 * notification id and the PendingIntent request code.
 */
package com.torbenix.ejoysdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONObject;

/**
 * Fired by the alarm that LocalNotificationManager.addLocalNotification set. Posts the
 * notification, or, while the game is in front and notify_in_foreground is off, only tells Lua.
 * A tap opens the launcher activity with the extras that LocalNotificationManager.checkLocalPushIntent
 * reads for the open event.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";
    private static final String DEFAULT_CHANNEL_ID = "EJOYSDK_CHANNEL_LOCAL";
    private static final String DEFAULT_CHANNEL_NAME = "Game Notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(LocalNotificationManager.INTENT_KEY_TITLE);
        String content = intent.getStringExtra(LocalNotificationManager.INTENT_KEY_CONTENT);
        String ext = intent.getStringExtra(LocalNotificationManager.INTENT_KEY_EXT);
        // A missing ext becomes an empty object, so both the parse below and the text copied onto
        // the tap intent have JSON to work with.
        if (ext == null) {
            ext = "{}";
        }
        // 0 when the extra is absent; since the same number keys the notification and its
        // PendingIntent, a later alarm with the same id replaces the earlier notification and its
        // tap data.
        int notifyId = intent.getIntExtra(LocalNotificationManager.CONFIG_KEY_NOTIFYID, 0);
        LogUtil.i(TAG, "onReceive id: " + notifyId + " ,title: " + title);

        JSONObject value = new JSONObject();
        // If ext is not valid JSON the parse throws after title and content were put, so the
        // payload goes out without ext and delivery still continues.
        try {
            value.put(LocalNotificationManager.INTENT_KEY_TITLE, title);
            value.put(LocalNotificationManager.INTENT_KEY_CONTENT, content);
            value.put(LocalNotificationManager.INTENT_KEY_EXT, new JSONObject(ext));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exactly one of the two events is sent per alarm: the in-app one here, or the delivery
        // one after posting.
        if (LocalNotificationManager.isForeground()
                && !intent.getBooleanExtra(LocalNotificationManager.CONFIG_KEY_NOTIFY_IN_FOREGROUND, false)) {
            LocalNotificationManager.onEvent(LocalNotificationManager.EVT_ON_LOCAL_NOTIFICATION_RECEIVE_INAPP, value);
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a builder needs a channel; the alarm's channel id, name and description are
        // used, with the SDK defaults filling a missing id or name, and the channel is created on
        // every delivery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = intent.getStringExtra(LocalNotificationManager.CONFIG_KEY_CHANNEL_ID);
            String channelName = intent.getStringExtra(LocalNotificationManager.CONFIG_KEY_CHANNEL_NAME);
            if (channelId == null) {
                channelId = DEFAULT_CHANNEL_ID;
            }
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName != null ? channelName : DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(intent.getStringExtra(LocalNotificationManager.CONFIG_KEY_CHANNEL_DESCRIPTION));
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        // The game's own small icon first, the SDK's as fallback.
        int smallIcon = context.getResources().getIdentifier("game_notification_smallicon", "drawable", context.getPackageName());
        // getIdentifier gives 0 when the package has no drawable of that name.
        if (smallIcon == 0) {
            smallIcon = context.getResources().getIdentifier("ejoysdk_notification_smallicon", "drawable", context.getPackageName());
        }

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The marker and these three extras are what the open event is later built from; ext goes
        // as its original text, not the parsed object.
        open.putExtra("ejoysdk_notify", true);
        open.putExtra(LocalNotificationManager.INTENT_KEY_TITLE, title);
        open.putExtra(LocalNotificationManager.INTENT_KEY_CONTENT, content);
        open.putExtra(LocalNotificationManager.INTENT_KEY_EXT, ext);
        // FLAG_UPDATE_CURRENT lets a reused request code carry this alarm's extras; FLAG_IMMUTABLE
        // exists from API 23 and newer Android releases demand a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notifyId, open, flags));
        nm.notify(notifyId, builder.build());
        // Sent only after notify, so Lua hears of the notification once it is posted.
        LocalNotificationManager.onEvent(LocalNotificationManager.EVT_ON_LOCAL_NOTIFICATION, value);
    }
}
