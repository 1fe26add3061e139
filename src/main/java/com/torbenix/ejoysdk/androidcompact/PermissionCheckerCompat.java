package com.torbenix.ejoysdk.androidcompact;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Permission check that also honours the app-op of the permission (in place of androidx
 * PermissionChecker), for apps targeting below Android 6.0.
 */
public class PermissionCheckerCompat {

    // Same values as androidx PermissionChecker
    private static final int PERMISSION_DENIED = -1;
    private static final int PERMISSION_DENIED_APP_OP = -2;

    public static int checkSelfPermission(Context context, String permission) {
        if (EjoyContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
            return PERMISSION_DENIED;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED;
        }
        String op = AppOpsManager.permissionToOp(permission);
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        if (appOps.noteProxyOpNoThrow(op, context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            return PERMISSION_DENIED_APP_OP;
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
