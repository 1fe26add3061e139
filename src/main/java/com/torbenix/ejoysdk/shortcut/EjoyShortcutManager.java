package com.torbenix.ejoysdk.shortcut;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * Launcher shortcuts can start the SDK's VM in a task of its own; the game's activity ends it.
 */
public class EjoyShortcutManager {

    private static final String TAG = "EjoyShortcutManager";

    /**
     * Finishes every other task of this app (a VM task started from a shortcut) and tells whether
     * there was one.
     */
    public static boolean stopShortcutVMActivity(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean stopped = false;
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            // id is -1 for a task that is only in recents
            if (info.id != -1 && info.id != activity.getTaskId()) {
                LogUtil.i(TAG, "stop shortcut VM task " + info.id);
                task.finishAndRemoveTask();
                stopped = true;
            }
        }
        return stopped;
    }
}
