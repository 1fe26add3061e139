package com.torbenix.ejoysdk.androidcompact;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission helpers (in place of androidx ActivityCompat). Below Android 6.0 permissions
 * are granted at install, so there is no rationale and nothing to request.
 */
public class EjoyActivityCompat extends EjoyContextCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
