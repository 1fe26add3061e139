package com.torbenix.ejoysdk.androidcompact;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Notification switch of the app (in place of androidx NotificationManagerCompat).
 */
public class EjoyNotificationManagerCompat {

    public static boolean areNotificationsEnabled(Context context) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm.areNotificationsEnabled();
        }
        // Android 5.x-6.0: the hidden app-op OP_POST_NOTIFICATION
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int op = AppOpsManager.class.getDeclaredField("OP_POST_NOTIFICATION").getInt(null);
        Method check = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
        int mode = (Integer) check.invoke(appOps, op, context.getApplicationInfo().uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
