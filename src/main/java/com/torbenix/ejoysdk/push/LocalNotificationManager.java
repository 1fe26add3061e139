/*
 * Schedules local notifications as AlarmManager broadcasts to LocalNotificationReceiver, and
 * builds progress-bar notifications that LocalNotificationProgressService shows in the foreground.
 * Scheduling and removal share one PendingIntent identity: the receiver class plus the notify id
 * as request code. A progress notification is built here and stored in the static
 * progressNotificationMaps under its task id, and only after that is the service started so it can
 * look the notification up. Later updates either change or rebuild the stored notification and
 * post it again. Events about opened notifications go to Lua as CALLBACK_LOCAL_NOTIFICATION and
 * are queued in eventList until onLuaInitFinish is called.
 */
package com.torbenix.ejoysdk.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.R;
import com.torbenix.ejoysdk.androidcompact.EjoyNotificationCompat;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationManager {
    private static final String tag = "local push";
    public static final String CALENDAR_KEY_MODE = "mode";
    public static final String CALENDAR_KEY_DAY = "day";
    public static final String CALENDAR_KEY_HOUR = "hour";
    public static final String CALENDAR_KEY_MINUTE = "minute";
    public static final String CALENDAR_KEY_SECOND = "second";
    private static final String MODE_DELAY = "delay";

    public static final String CONFIG_KEY_NOTIFYID = "notify_id";
    public static final String CONFIG_KEY_NOTIFY_IN_FOREGROUND = "notify_in_foreground";
    public static final String CONFIG_KEY_UPDATEABLE = "updateable";
    public static final String CONFIG_KEY_CHANNEL_ID = "android_channel_id";
    public static final String CONFIG_KEY_CHANNEL_NAME = "android_channel_name";
    public static final String CONFIG_KEY_CHANNEL_DESCRIPTION = "android_channel_description";

    public static final String INTENT_KEY_TITLE = "title";
    public static final String INTENT_KEY_CONTENT = "content";
    public static final String INTENT_KEY_EXT = "ext";
    public static final String INTENT_KEY_CONFIG = "config";
    public static final String INTENT_KEY_CALENDAR = "calendar";

    public static final String INTENT_KEY_TASK_ID = "task_id";
    public static final String INTENT_KEY_TASK_STATUS = "task_status";

    private static String SP_FILE = "ejoysdk_local_push";
    private static String SP_KEY_NOTIFY_ID = "notify_id";
    /**
     * Auto-assigned ids cycle within this inclusive range. MAX - MIN = 10000, which gives 10001
     * distinct values before wrapping. MAX + 1 still fits in an int, so the increment in
     * addLocalNotification cannot overflow.
     */
    private static final int MIN_NOTIFY_ID = 2147323647;
    private static final int MAX_NOTIFY_ID = 2147333647;
    /**
     * Set lazily by showProgressBarNotification. On Android 8.0+ createProgressBarNotification
     * uses it to create the channel, so a progress notification must first be shown that way
     * before it can be built again or updated.
     */
    private static NotificationManager progressNotificationManager;
    /**
     * Maps each task id to its current built Notification. LocalNotificationProgressService reads
     * entries to call startForeground, and removes them on ACTION_REMOVE_NOTI or when the task is
     * removed.
     */
    public static Map<Integer, Notification> progressNotificationMaps = new ConcurrentHashMap<>();

    /**
     * Returns the next id to hand out, or MIN_NOTIFY_ID when nothing has been stored yet.
     */
    private static int getNotifyId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(SP_KEY_NOTIFY_ID, MIN_NOTIFY_ID);
    }

    private static void setNotifyId(Context context, int value) {
        // apply() writes to disk asynchronously, but the in-memory SharedPreferences is updated at
        // once, so the next getNotifyId in this process already sees the new value.
        context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).edit()
                .putInt(SP_KEY_NOTIFY_ID, value).apply();
    }

    private static final String CHANNEL_ID = "EJOYSDK_CHANNEL_2001";
    private static final String LOCAL_CHANNEL_NAME = "Game Download Local";

    /*
      checkLocalPushIntent. two scenes
      1. user clicked in app's launcher icon, start app launching phase
      2. user clicked the received notification, start app launching phase
     */
    private static void checkLocalPushIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            try{
                // getBoolean returns false when the key is absent, so an ordinary launcher intent
                // falls through without sending anything.
                boolean isLocalPushIntent = bundle.getBoolean("ejoysdk_notify");
                if(isLocalPushIntent) {
                    String title = bundle.getString("title");
                    String content = bundle.getString("content");
                    String ext = bundle.getString("ext");
                    LogUtil.i(tag, "checkLocalPushIntent, title: " + title + " ,content: " + content + " ,ext: " + ext);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(INTENT_KEY_TITLE, title);
                    jsonObject.put(INTENT_KEY_CONTENT, content);
                    // ext must be a JSON object string. If it is missing or not valid JSON, the
                    // constructor throws, the catch below takes the exception, and no open event
                    // is sent.
                    JSONObject extJson = new JSONObject(ext);
                    jsonObject.put(INTENT_KEY_EXT, extJson);
                    // Routed through onEvent, so an open that arrives before Lua has started, as
                    // on a cold launch from the notification, is queued and not sent straight
                    // away.
                    LocalNotificationManager.onEvent(EVT_ON_LOCAL_NOTIFICATION_OPEN, jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The host activity must call both entry points: onCreate sees the intent that launched the
     * activity, and onNewIntent sees one delivered while it is already running.
     */
    public static void onCreate(Activity activity) {
        checkLocalPushIntent(activity.getIntent());
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        checkLocalPushIntent(intent);
    }

    /**
     * Changed only by onResume and onPause, and false until the first onResume.
     */
    private static boolean foreground = false;
    public static void onResume() {
        foreground = true;
    }
    public static void onPause() {
        foreground= false;
    }
    public static boolean isForeground() {
        return foreground;
    }

    /*
        for sdk event to lua
     */
    public static final String CALLBACK_LOCAL_NOTIFICATION = "CALLBACK_LOCAL_NOTIFICATION";
    public static final String EVT_ON_LOCAL_NOTIFICATION_OPEN = "EVT_ON_LOCAL_NOTIFICATION_OPEN";
    public static final String EVT_ON_LOCAL_NOTIFICATION = "EVT_ON_LOCAL_NOTIFICATION";
    public static final String EVT_ON_LOCAL_NOTIFICATION_RECEIVE_INAPP = "EVT_ON_LOCAL_NOTIFICATION_RECEIVE_INAPP";
    /**
     * Until onLuaInitFinish sets this flag, onEvent appends every event to eventList in arrival
     * order instead of sending it.
     */
    private static boolean isLuaInitFinish = false;
    private static ArrayList<Event> eventList = new ArrayList<>();
    public static class Event {
        String type;
        JSONObject json;
    }
    /**
     * Wraps the payload as {event: type, value: json} and passes it to the SDK's Lua callback with
     * code 0. While Lua is not ready, the event is queued instead.
     */
    public static void onEvent(String type, JSONObject jsonObject) {
        LogUtil.i("LocalNotification manager type: " + type + " ,json: " + jsonObject);
        if (isLuaInitFinish) {
            try {
                JSONObject resultJson = new JSONObject();
                resultJson.put("event", type);
                resultJson.put("value", jsonObject);
                EjoySDK.getInstance().onLuaCallback(CALLBACK_LOCAL_NOTIFICATION, 0, resultJson, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Event event = new Event();
            event.type = type;
            event.json = jsonObject;
            eventList.add(event);
        }
    }

    /*
      called when lua init finished, events cached
      during previous onEvent will send to lua
     */
    public static void onLuaInitFinish() {
        LogUtil.i("Local notification onLuaInitFinish");
        // Set before draining, so every later onEvent call is sent directly and eventList only has
        // to be drained once.
        isLuaInitFinish = true;
        if (eventList.size() > 0) {
            for (Event event : eventList) {
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("event", event.type);
                    resultJson.put("value", event.json);
                    EjoySDK.getInstance().onLuaCallback(CALLBACK_LOCAL_NOTIFICATION, 0, resultJson, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cleared after the loop, so each queued event is sent once. A JSON failure for one
            // event skips only that event.
            eventList.clear();
        }
    }

    /**
     * Cancels the alarm that addLocalNotification scheduled for json.notify_id. If any progress
     * notification exists, it also asks the service to remove the one whose task id equals that
     * same value.
     */
    public static void removeLocalNotification(Context context, JSONObject json) {
        LogUtil.i(tag, "removeLocalNotification json: " + json.toString());
        try {
            // getInt throws when notify_id is absent or not a number, and the catch at the end
            // then turns the whole call into a no-op.
            int notifyId = json.getInt(CONFIG_KEY_NOTIFYID);
            // The target class and request code (notifyId) match addLocalNotification.
            Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
            // FLAG_IMMUTABLE was added in Android 6.0 (API 23), hence the version check, the same
            // one used when scheduling.
            int pendingFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE: PendingIntent.FLAG_ONE_SHOT;
            // Alarms are matched with Intent.filterEquals, which ignores extras, so this bare
            // intent finds the alarm even though the scheduled one carried title, content and
            // config extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, notificationIntent, pendingFlags);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // This first cancel covers alarms set with updateable false, which were created
                // with FLAG_ONE_SHOT (plus FLAG_IMMUTABLE on 6.0+).
                alarmManager.cancel(pendingIntent);
                // FLAG_ONE_SHOT is part of a PendingIntent's identity: an updateable alarm (the
                // default) was set without it.
                alarmManager.cancel(PendingIntent.getBroadcast(context, notifyId, notificationIntent, pendingFlags & ~PendingIntent.FLAG_ONE_SHOT));
            }

            // remove foreground service notification relative to download task
            if(!progressNotificationMaps.isEmpty()) {
                // ACTION_REMOVE_NOTI makes the service leave the foreground, removing its
                // notification, and drop the map entry for this id.
                Intent removeIntent = new Intent(context, LocalNotificationProgressService.class);
                removeIntent.setAction("ACTION_REMOVE_NOTI");
                removeIntent.putExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, notifyId);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On Android 8.0+ startForegroundService is used so the service can be started
                    // even while the app is in the background.
                    context.startForegroundService(removeIntent);
                } else {
                    context.startService(removeIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopForeground(Context context, JSONObject json) {
        LogUtil.d(tag, "stopForeground begin");
        // Asks the service to leave the foreground state while keeping its notification on screen.
        Intent intent = new Intent(context, LocalNotificationProgressService.class);
        intent.setAction("ACTION_STOP_FOREGROUND");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Schedules a one-time RTC_WAKEUP alarm that broadcasts to LocalNotificationReceiver once the
     * delay in calendar has passed, and returns {notify_id: id}. The id is 0 when the mode is not
     * delay, in which case nothing is scheduled, or when an exception happens before the id is
     * chosen. A missing calendar object throws at once.
     */
    public static JSONObject addLocalNotification(Context context, JSONObject jsonObject) {
        LogUtil.i(tag, "addLocalNotification json: " + jsonObject.toString());
        int notifyId = 0;
        try {
            String title = jsonObject.optString(INTENT_KEY_TITLE);
            String content = jsonObject.optString(INTENT_KEY_CONTENT);
            JSONObject calendar = jsonObject.getJSONObject(INTENT_KEY_CALENDAR);
            JSONObject config = jsonObject.optJSONObject(INTENT_KEY_CONFIG);
            String ext = null;
            if (jsonObject.has(INTENT_KEY_EXT)) {
                JSONObject extObj = jsonObject.getJSONObject(INTENT_KEY_EXT);
                ext = extObj.toString();
            }

            // A missing mode defaults to delay, and any other mode is skipped without an error.
            String calendarMode = calendar.optString(CALENDAR_KEY_MODE, MODE_DELAY);
            if (TextUtils.equals(calendarMode, MODE_DELAY)) {
                // Missing fields count as 0, and the four parts are added to the current time:
                // {day: 1, hour: 2} fires one day and two hours from now. Calendar.add carries
                // overflow, so minute 90 moves the time by 1 h 30 min.
                int day = calendar.optInt(CALENDAR_KEY_DAY);
                int hour = calendar.optInt(CALENDAR_KEY_HOUR);
                int minute = calendar.optInt(CALENDAR_KEY_MINUTE);
                int second = calendar.optInt(CALENDAR_KEY_SECOND);

                Calendar wakeUpTime = Calendar.getInstance();
                wakeUpTime.add(Calendar.DAY_OF_YEAR, day);
                wakeUpTime.add(Calendar.HOUR, hour);
                wakeUpTime.add(Calendar.MINUTE, minute);
                wakeUpTime.add(Calendar.SECOND, second);

                LogUtil.i(tag, "day: " + day + " ,hour: " + wakeUpTime.get(Calendar.HOUR) + " ,minute: " + wakeUpTime.get(Calendar.MINUTE));
                Intent intent = new Intent(context, LocalNotificationReceiver.class);
                intent.putExtra(INTENT_KEY_TITLE, title);
                intent.putExtra(INTENT_KEY_CONTENT, content);
                if (ext !=null) {
                    intent.putExtra(INTENT_KEY_EXT, ext);
                }

                // Defaults when config is absent or lacks the key: updateable true, and
                // notify_in_foreground false, in which case the extra is not put at all.
                boolean updateable = true;
                boolean notifyInForeground = false;
                if (config != null) {
                    // optInt gives 0 when notify_id is absent, which selects an auto-assigned id
                    // below. A caller-chosen nonzero id reuses the same PendingIntent each time,
                    // so scheduling it again with the same updateable setting replaces the earlier
                    // alarm.
                    notifyId = config.optInt(CONFIG_KEY_NOTIFYID);
                    notifyInForeground = config.optBoolean(CONFIG_KEY_NOTIFY_IN_FOREGROUND, false);
                    if (notifyInForeground) {
                        intent.putExtra(CONFIG_KEY_NOTIFY_IN_FOREGROUND, notifyInForeground);
                    }
                    if (config.has(CONFIG_KEY_UPDATEABLE)) {
                        updateable = config.optBoolean(CONFIG_KEY_UPDATEABLE);
                    }
                    /*
                      pass channel config to the receiver
                     */
                    String localChannelId = config.optString(CONFIG_KEY_CHANNEL_ID, null);
                    if (localChannelId != null) {
                        intent.putExtra(CONFIG_KEY_CHANNEL_ID, localChannelId);
                    }
                    String localChannelName = config.optString(CONFIG_KEY_CHANNEL_NAME, null);
                    if (localChannelName != null) {
                        intent.putExtra(CONFIG_KEY_CHANNEL_NAME, localChannelName);
                    }
                    String localChannelDescription = config.optString(CONFIG_KEY_CHANNEL_DESCRIPTION, null);
                    if (localChannelDescription !=null) {
                        intent.putExtra(CONFIG_KEY_CHANNEL_DESCRIPTION, localChannelDescription);
                    }
                }
                // Auto-assignment reads the stored counter, uses it and stores its successor. With
                // the counter at MAX_NOTIFY_ID, that id is used and MIN_NOTIFY_ID is stored for
                // the next call.
                if (notifyId == 0) {
                    notifyId = getNotifyId(context);
                    int nextNotifyId = notifyId + 1;
                    if (nextNotifyId > MAX_NOTIFY_ID) {
                        setNotifyId(context, MIN_NOTIFY_ID);
                    } else {
                        setNotifyId(context, nextNotifyId);
                    }
                }
                intent.putExtra(CONFIG_KEY_NOTIFYID, notifyId);
                LogUtil.i("tag","updateable: "+updateable);
                LogUtil.i("notify id: " + notifyId);
                // updateable false gives FLAG_ONE_SHOT, and true gives FLAG_UPDATE_CURRENT, so new
                // extras overwrite those of a pending intent with the same id. For example,
                // updateable true on Android 6.0+ yields FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
                // removeLocalNotification rebuilds both variants to cancel.
                int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
                if (updateable) pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    pendingFlags = pendingFlags | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, pendingFlags);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // From API 19, set is inexact, so delivery may be deferred. RTC_WAKEUP wakes the
                // device at the wall-clock time.
                alarmManager.set(AlarmManager.RTC_WAKEUP,wakeUpTime.getTimeInMillis(),pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put(CONFIG_KEY_NOTIFYID, notifyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Shared across every task: it counts in-place updates in updateProgressBarNotification and
     * triggers a full rebuild after 100 of them.
     */
    static int progressUpdateTimes = 0;
    /**
     * 创建带进度条的通知
     */
    private static Notification createProgressBarNotification(Context context, final NotificationProgressInfo progressInfo) {
        // EjoyNotificationCompat wraps an untyped builder, so each setter below is a static call
        // that takes the builder as its first argument.
        Object builder = EjoyNotificationCompat.Builder(context);
        //自定义notification布局
        RemoteViews contentView = createNotificationProgressContentView(context);
        // The game's own small icon is preferred and the SDK's is the fallback. If neither
        // drawable exists, no small icon is set.
        int gameSmallIconId = context.getResources().getIdentifier("game_notification_smallicon", "drawable", context.getPackageName());
        LogUtil.i(tag, "gameSmallIconId: " + gameSmallIconId);
        if (gameSmallIconId == 0) {
            gameSmallIconId = context.getResources().getIdentifier("ejoysdk_notification_smallicon", "drawable", context.getPackageName());
        }

        if (gameSmallIconId != 0) {
            EjoyNotificationCompat.setSmallIcon(builder, gameSmallIconId);
        }
        updateNotificationProgressContentView(context, contentView, progressInfo);
        // Tapping opens the app's launcher activity with task id, status and ext extras. Request
        // code taskId plus FLAG_UPDATE_CURRENT keep one content intent per task, with extras that
        // follow the latest status.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.putExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, progressInfo.taskId);
        notificationIntent.putExtra(LocalNotificationManager.INTENT_KEY_TASK_STATUS, progressInfo.taskStatus);
        notificationIntent.putExtra(LocalNotificationManager.INTENT_KEY_EXT, progressInfo.ext);
        PendingIntent contentPendingIntent;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }

        contentPendingIntent = PendingIntent.getActivity(context, progressInfo.taskId, notificationIntent, flag);
        EjoyNotificationCompat.setContentIntent(builder, contentPendingIntent);
        // delete notification intent
        Intent deleteIntent = new Intent(context, LocalNotificationProgressService.class);
        // Dismissing the notification sends ACTION_STOP_SERVICE, which makes the service stop
        // itself. Its request code equals the content intent's, but an activity PendingIntent and
        // a service PendingIntent never match each other.
        deleteIntent.setAction(LocalNotificationProgressService.ACTION_STOP_SERVICE);
        deleteIntent.putExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, progressInfo.taskId);
        PendingIntent deletePI = PendingIntent.getService(context, progressInfo.taskId, deleteIntent, flag);
        EjoyNotificationCompat.setDeleteIntent(builder, deletePI);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            //创建自定义的notification
            EjoyNotificationCompat.setCustomContentView(builder, contentView);
        } else {
            // Android 12 and above: only the short title is set as content
            EjoyNotificationCompat.setContentTitle(builder, progressInfo.shortTitle);
        }

        // From Android 7.0 the same RemoteViews also serves as the expanded and heads-up views;
        // older versions only get setContent.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            EjoyNotificationCompat.setCustomBigContentView(builder, contentView);
            EjoyNotificationCompat.setCustomHeadsUpContentView(builder, contentView);
        } else {
            EjoyNotificationCompat.setContent(builder, contentView);
        }

        EjoyNotificationCompat.setDefaults(builder, 8);
        // Ongoing keeps the notification from being swiped away while shown, and vibration and
        // sound are turned off so frequent progress posts stay silent.
        EjoyNotificationCompat.setOngoing(builder, true);
        EjoyNotificationCompat.setVibrate(builder, new long[] { 0 });
        EjoyNotificationCompat.setSound(builder, null);
        EjoyNotificationCompat.setAutoCancel(builder, true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 给Android8.0及以上设置通知渠道
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, LOCAL_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[] {0});
            channel.setSound(null, null);
            // Creating a channel whose id already exists does not change its sound or vibration
            // settings, so repeating this on each rebuild leaves the channel as first created.
            // This line needs progressNotificationManager to be non-null.
            progressNotificationManager.createNotificationChannel(channel);
            EjoyNotificationCompat.setChannelId(builder, CHANNEL_ID);
        }

        Notification notification = EjoyNotificationCompat.build(builder);
        // Stored before returning, so the service can find the notification by taskId when
        // ACTION_CREATE_NOTI arrives. Any earlier notification for the same task is replaced.
        progressNotificationMaps.put(progressInfo.taskId, notification);

        return notification;
    }

    /**
     * Parses the progress info, builds and stores the notification, then starts the service with
     * ACTION_CREATE_NOTI so it calls startForeground. Returns {notify_id: taskId, code: 0}, or
     * {notify_id: -1, code: -1, msg} when parsing, building or starting the service throws.
     */
    public static JSONObject showProgressBarNotification(Context context, JSONObject jsonObject) {
        String msg = "";
        try {
            if (progressNotificationManager == null) {
                progressNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationProgressInfo progressInfo = NotificationProgressInfo.parse(jsonObject);
            // Must come before the service start: the service reads the map by taskId, and a
            // missing entry only logs an error.
            createProgressBarNotification(context, progressInfo);

            Intent createNotificationProgressService = new Intent(context, LocalNotificationProgressService.class);
            createNotificationProgressService.setAction("ACTION_CREATE_NOTI");
            createNotificationProgressService.putExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, progressInfo.taskId);
            createNotificationProgressService.putExtra(LocalNotificationManager.INTENT_KEY_TASK_STATUS, progressInfo.taskStatus);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(createNotificationProgressService);
            } else {
                context.startService(createNotificationProgressService);
            }

            JSONObject json = new JSONObject();
            try {
                json.put(CONFIG_KEY_NOTIFYID, progressInfo.taskId);
                json.put("code", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        } catch (Exception ex) {
            msg = ex.getMessage();
            ex.printStackTrace();
        }
        JSONObject json = new JSONObject();
        try {
            json.put(CONFIG_KEY_NOTIFYID, -1);
            json.put("code", -1);
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static RemoteViews createNotificationProgressContentView(Context context) {
        // Builds new RemoteViews on each call. The left icon is the app's launcher icon and stays
        // unset if the package lookup fails.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.ejoysdk_progressbar_notification);
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            int appIconId = info.applicationInfo.icon;
            rv.setImageViewResource(R.id.epn_notification_left_icon, appIconId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rv;
    }

    private static void updateNotificationProgressContentView(Context context, RemoteViews contentView, final NotificationProgressInfo pi) {
        // A null contentView is ignored, which leaves the notification unchanged.
        if (contentView != null) {
            contentView.setTextViewText(R.id.epn_notification_title, pi.title);
            contentView.setTextViewText(R.id.epn_notification_left_text, pi.leftText);
            contentView.setTextViewText(R.id.epn_notification_right_text, pi.rightText);
            contentView.setViewVisibility(R.id.epn_notification_progressbar, pi.isProgressVisible ? View.VISIBLE : View.GONE);
            // The bar's maximum is fixed at 100, so progress is read as a percentage: 45 fills 45%
            // of the bar.
            contentView.setProgressBar(R.id.epn_notification_progressbar, 100, pi.progress, false);

            // The right icon is looked up by drawable name. An empty name, or one that matches no
            // drawable, hides the icon.
            if (!TextUtils.isEmpty(pi.taskIconStr)) {
                int iconId = context.getResources().getIdentifier(pi.taskIconStr, "drawable", context.getPackageName());
                if (iconId != 0) {
                    contentView.setImageViewResource(R.id.epn_notification_right_icon, iconId);
                    contentView.setViewVisibility(R.id.epn_notification_right_icon, View.VISIBLE);
                } else {
                    contentView.setViewVisibility(R.id.epn_notification_right_icon, View.GONE);
                }
            } else {
                contentView.setViewVisibility(R.id.epn_notification_right_icon, View.GONE);
            }

            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            // Clicking the right icon sends taskAction to the service, for example
            // ACTION_INVOKE_LUA with ext. Its request code equals the delete intent's, but a
            // different action keeps the two PendingIntents distinct.
            if (!TextUtils.isEmpty(pi.taskAction)) {
                Intent rightIconIntent = new Intent(context, LocalNotificationProgressService.class);
                rightIconIntent.setAction(pi.taskAction);
                rightIconIntent.putExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, pi.taskId);
                rightIconIntent.putExtra(LocalNotificationManager.INTENT_KEY_TASK_STATUS, pi.taskStatus);
                rightIconIntent.putExtra(LocalNotificationManager.INTENT_KEY_EXT, pi.ext);
                PendingIntent rightPI = PendingIntent.getService(context, pi.taskId, rightIconIntent, flag);
                contentView.setOnClickPendingIntent(R.id.epn_notification_right_icon, rightPI);
            }
        }
    }


    /**
     * Posts the stored notification for info.taskId again with new progress and returns true.
     * Returns false if no progress notification has been shown yet, the map is empty, or anything
     * throws. An unknown taskId still returns true without posting anything.
     */
    public static boolean updateProgressBarNotification(Context context, JSONObject jsonObject) {
        try {
            if (progressNotificationManager != null && !progressNotificationMaps.isEmpty()) {
                NotificationProgressInfo info = NotificationProgressInfo.parse(jsonObject);
                Notification notification = progressNotificationMaps.get(info.taskId);
                if (notification != null) {
                    // Calls 1 to 100 change the existing RemoteViews in place. Call 101 pushes the
                    // counter to 101, resets it to 0 and rebuilds the whole notification through
                    // createProgressBarNotification, which also replaces the map entry.
                    progressUpdateTimes++;
                    if (progressUpdateTimes > 100) {
                        progressUpdateTimes = 0;
                        RemoteViews contentView = createNotificationProgressContentView(context);
                        Log.d(tag, "update notification contentview");
                        if (notification.contentView != null) {
                            notification.contentView = contentView;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notification.bigContentView = contentView;
                        }
                        notification = createProgressBarNotification(context, info);
                    } else {
                        RemoteViews contentView = notification.contentView;
                        // Falls back to bigContentView when no collapsed custom view is stored.
                        if (contentView == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentView = notification.bigContentView;
                        }
                        updateNotificationProgressContentView(context, contentView, info);
                    }
                    // notify with the same id replaces the visible notification, which is also the
                    // one the service placed in the foreground under taskId.
                    progressNotificationManager.notify(info.taskId, notification);
                }
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(tag, "updateProgressBarNotification fail");
            return false;
        }
        return false;
    }

}
