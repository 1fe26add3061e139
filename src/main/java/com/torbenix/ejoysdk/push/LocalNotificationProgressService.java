/*
 * Runs the progress notifications of LocalNotificationManager as a started service and acts on the
 * intent's action. ACTION_CREATE_NOTI makes the stored notification for a task the foreground
 * notification, and the remove, stop-foreground and stop-service actions take it down step by
 * step. ACTION_INVOKE_LUA hands an ext payload to LocalNotificationLuaActionHandler. The service
 * shares the static progressNotificationMaps with the manager, which fills the map before each
 * create request.
 */
package com.torbenix.ejoysdk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.torbenix.ejoysdk.utils.LogUtil;

public class LocalNotificationProgressService extends Service {
    private static final String TAG = "LocalNotificationProgressService";

    public static String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";

    private LocalNotificationLuaActionHandler mLuaActionHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        mLuaActionHandler = new LocalNotificationLuaActionHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent.getAction();
            LogUtil.i("ACTION_NOTI", action);
            if("ACTION_CREATE_NOTI".equals(action)) {
                // A missing extra yields 0, so only positive task ids are used, and the
                // notification must already be in the map.
                int taskId = intent.getIntExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, 0);
                if (taskId > 0) {
                    Notification notification = LocalNotificationManager.progressNotificationMaps.get(taskId);
                    if (notification != null) {
                        // Using taskId as the foreground id means the manager's later notify calls
                        // with that id update this same foreground notification.
                        startForeground(taskId, notification);
                    } else {
                        LogUtil.e("ACTION_NOTI", "startForeground notification is null");
                    }
                } else {
                    LogUtil.e("ACTION_NOTI", "taskId <= 0");
                }
            } else if("ACTION_REMOVE_NOTI".equals(action)) {
                // Removes the current foreground notification whatever its id, then drops the map
                // entry for the given task.
                stopForeground(true);
                int taskId = intent.getIntExtra(LocalNotificationManager.INTENT_KEY_TASK_ID, 0);
                if (taskId > 0) {
                    LocalNotificationManager.progressNotificationMaps.remove(taskId);
                }
            } else if ("ACTION_STOP_FOREGROUND".equals(action)) {
                LogUtil.d(TAG, "ACTION_STOP_FOREGROUND received, now begin stopForeground and stopSelf");
                // Both branches leave the notification on screen while the service stops being
                // foreground. DETACH also unbinds the notification from the service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LogUtil.d(TAG, "ACTION_STOP_FOREGROUND received, stopForeground STOP_FOREGROUND_DETACH");
                    stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    LogUtil.d(TAG, "ACTION_STOP_FOREGROUND received, stopForeground false");
                    stopForeground(false);
                }
            } else if (ACTION_STOP_SERVICE.equals(action)) {
                LogUtil.d(TAG, "foreground notification removed, now stop self");
                // Reached through the notification's delete intent.
                stopSelf();
            } else if ("ACTION_OPEN_NOTI".equals(action)) {
                // nothing to do
            } else if ("ACTION_INVOKE_LUA".equals(action)) {
                String ext = intent.getStringExtra(LocalNotificationManager.INTENT_KEY_EXT);
                // A null result means ext could not be parsed, and the action is then only logged.
                LocalNotificationLuaActionHandler.LuaAction luaAction = LocalNotificationLuaActionHandler.LuaAction.parseLuaAction(ext);
                if (luaAction != null) {
                    mLuaActionHandler.handle(luaAction);
                } else {
                    LogUtil.e(TAG, "parse lua action failed for ext:" + ext);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // The system does not recreate the service after killing it; the manager starts it again
        // with each request.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        /*
            the app was removed from the recent tasks: clear all progress notifications
         */
        super.onTaskRemoved(rootIntent);

        LogUtil.d(TAG, "onTaskRemoved received");
        // cancelAll removes every notification this app has posted, not only progress ones. The
        // map is cleared, so later updates find nothing to post again.
        stopForeground(true);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        LocalNotificationManager.progressNotificationMaps.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
