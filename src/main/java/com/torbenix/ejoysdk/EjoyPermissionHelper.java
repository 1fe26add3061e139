/*
 * Checks and requests single Android runtime permissions and opens the app's settings page.
 * requestPermission stores, per permission in SharedPreferences, whether a rationale could be
 * shown at the last request, and compares it with the current value to tell when the system will
 * no longer show the prompt.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.torbenix.ejoysdk.androidcompact.EjoyActivityCompat;
import com.torbenix.ejoysdk.androidcompact.EjoyContextCompat;
import com.torbenix.ejoysdk.androidcompact.PermissionCheckerCompat;

public class EjoyPermissionHelper {

    public static int REQUEST_PERMISSION_CODE = 1337;
    public static int PERMISSION_STATE_SHOW_REQ = 0;
    public static int PERMISSION_STATE_NEVER_SHOW_REQ = 1;

    private static String SERVICE_KEY = "EjoySDKPermissionHelper";

    /**
     * Below Android M the compat check decides; from M on, apps targeting M or later use the
     * runtime check and older targets go through PermissionCheckerCompat. If the package lookup
     * fails the target is taken as KITKAT, which selects the older path.
     */
    public static boolean checkPermission(Context context, String permission) {
        int result = EjoyContextCompat.checkSelfPermission(context, permission);
        int targetSdkVersion = Build.VERSION_CODES.KITKAT;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(permission);
            } else {
                result = PermissionCheckerCompat.checkSelfPermission(context, permission);
            }
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static int requestPermission(Activity activity, String permission) {
        boolean canShow = EjoyActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        boolean lastState = getLastRequestState(permission);
        // Trace: the first ask stores false and prompts; after a denial the rationale flag is true
        // and is stored; once the flag turns false while true is stored, 1 is returned and nothing
        // is requested.
        if (lastState && !canShow) {
            // 用户表示不再询问, 不在弹框提醒, 需引导用户到系统应用详情页面手动开启权限
            return PERMISSION_STATE_NEVER_SHOW_REQ;
        }

        setLastRequestState(permission, canShow);
        EjoyActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_PERMISSION_CODE);
        return PERMISSION_STATE_SHOW_REQ;
    }

    /**
     * Opens the system details page for this package; a failure to start it is only printed.
     */
    public static void gotoAppSettings(Activity activity) {
        try {
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean getLastRequestState(String name) {
        return getKey(SERVICE_KEY, name, false);
    }

    private static void setLastRequestState(String name, boolean lastState) {
        setKey(SERVICE_KEY, name, lastState);
    }

    private static boolean getKey(String srv, String key, boolean value) {
        return EjoySDK.getInstance().getCtx().getSharedPreferences(srv, Context.MODE_PRIVATE).getBoolean(key, value);
    }

    /**
     * commit writes synchronously; preferences come from the SDK's activity, not the caller's.
     */
    private static void setKey(String srv, String key, boolean value) {
        EjoySDK.getInstance().getCtx().getSharedPreferences(srv, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
