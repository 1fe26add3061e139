/*
 * Checks, requests and opens settings for Android runtime permissions, reporting each as granted,
 * denied, or denied with no further prompt. checkPermissions picks a path by API level and calls
 * the GrantCallback synchronously once per permission; the two checkPermission overloads wrap it,
 * one returning a status and one answering a Lua call with JSON. requestPermissions keeps the
 * callback in a static map under a new request code and starts GrantActivity, and
 * onRequestPermissionsResult must later arrive with that code to deliver results and drop the
 * entry. Each requested permission is also appended to a preference string, which the Lua path
 * reads to tell a never-asked permission from one refused for good.
 */
package com.torbenix.ejoysdk.grant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbenix.ejoysdk.EjoyPreference;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.ejoysdk.androidcompact.EjoyActivityCompat;
import com.torbenix.ejoysdk.androidcompact.EjoyNotificationManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GrantManager {

    public static final String REQUEST_CODE = "requestCode";
    public static final String REQUEST_PREMISSIONS = "requestPermission";

    /**
     * Status values sent to Lua as "status" and returned by checkPermission(Activity, String).
     */
    public static final int PERMISSION_GRANTED = 1;     // 权限已授权
    public static final int PERMISSIN_DENY = 0;         // 权限未授权，可以申请
    public static final int PERMISSION_NEVER = -1;      // 权限被拒绝且不再询问

    private interface Callback{
        void onResult(int status, boolean showRationale);
    }
    /**
     * Preference listing every permission passed to requestPermissions, each preceded by "|", for
     * example "|A|B".
     */
    private static final String PREFS_KEY_PERMISSIONS = "ejoysdk_requested_permissions";

    /**
     * Starts at -1 so the first generated code is 0.
     */
    private static int mRequestCode = -1;
    /**
     * Callbacks waiting for onRequestPermissionsResult, keyed by request code; static, so shared
     * by every caller.
     */
    private static SparseArray<GrantCallback> mCallbacks = new SparseArray<>();

    public static void checkPermission(Activity ctx, final int cbid, JSONObject data)
    {
        // With no data or no "permission" value the method returns without answering cbid.
        if(data == null)
            return;
        String permission = data.optString("permission", null);
        if(TextUtils.isEmpty(permission))
            return;

        final Callback callback = new Callback() {
            @Override
            public void onResult(int status, boolean showRationale) {
                // Builds {"status": ..., "show_rationale": ...} and sends it to LuaCall for cbid.
                JSONObject result = new JSONObject();
                try {
                    result.put("status", status);
                    result.put("show_rationale", showRationale);

                } catch (JSONException e) {
                }
                LuaCall.onAsyncCallResponse(cbid, result,null);
            }
        };

        GrantManager.checkPermissions(ctx, new String[] { permission }, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                callback.onResult(PERMISSION_GRANTED, false);
            }

            @Override
            public void onDeny(String permission) {
                // A plain denial means the system still allows another prompt, so a rationale can
                // be shown.
                callback.onResult(PERMISSIN_DENY, true);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                // The "notification" name comes from the notifications-enabled check, not a
                // runtime prompt, so it reports never without looking at the stored list.
                if("notification".equals(permission)) {
                    callback.onResult(PERMISSION_NEVER, false);
                } else {
                    //检查是否曽经申请过
                    String storedPermissions = EjoyPreference.getString(PREFS_KEY_PERMISSIONS, "");
                    // The rationale flag is also false for a permission never requested, so the
                    // stored list separates the two: stored "|android.permission.CAMERA" plus "|"
                    // contains "|android.permission.CAMERA|", giving never; an unlisted name gives
                    // deny without rationale. The added "|" on both sides stops a name matching
                    // only part of a longer one.
                    if ((storedPermissions + "|").contains("|" + permission + "|")) {
                        callback.onResult(PERMISSION_NEVER, false);
                    } else {
                        callback.onResult(PERMISSIN_DENY, false);
                    }
                }
            }
        });
    }

    public static boolean gotoPermissionSetting(Context context) {
        try {
            // Lowercasing with Locale.ROOT makes the switch independent of the device locale; an
            // unmatched manufacturer or any exception falls back to the app details screen.
            if(!gotoOEMPermissionSetting(context, Build.MANUFACTURER.toLowerCase(Locale.ROOT)))
                return gotoCommonPermissionSettings(context);
            return true;
        } catch (Exception e) {
            return gotoCommonPermissionSettings(context);
        }
    }

    public static boolean gotoOEMPermissionSetting(Context context, String manufacturer){
        boolean isSupport = true;
        try {
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets a non-activity Context start the screen; EXCLUDE_FROM_RECENTS keeps it
            // out of the recent tasks list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            switch (manufacturer) {
                case "huawei":
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    intent.setComponent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity"));
                    break;
                case "xiaomi":
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    break;
                default:
                    // Any other manufacturer returns false without starting anything.
                    isSupport = false;
                    break;
            }

            if(isSupport)
                context.startActivity(intent);

        } catch (Exception e) {
            // A supported manufacturer whose settings activity fails to start also returns false,
            // so the caller falls back.
            isSupport = false;
        }
        return isSupport;
    }

    private static boolean gotoCommonPermissionSettings(Context context) {
        try {
            // Opens the system app details page for this package; returns false if starting it
            // throws.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.putExtra("packageName", context.getPackageName());
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static int checkPermission(Activity activity, String permission) {
        if (activity == null || permission == null) {
            return PERMISSIN_DENY;
        }

        // A mutable holder the anonymous callback can write; it is read right after the call
        // because checkPermissions calls back before returning.
        final AtomicInteger status = new AtomicInteger(PERMISSION_GRANTED);
        checkPermissions(activity, new String[] { permission }, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                status.set(PERMISSION_GRANTED);
            }

            @Override
            public void onDeny(String permission) {
                status.set(PERMISSIN_DENY);
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                status.set(PERMISSION_NEVER);
            }
        });
        return status.get();
    }

    public static void checkPermissions(Activity activity, String permissions[], GrantCallback cb) {
        // Null arguments return silently, so cb is never called.
        if (activity == null || permissions == null || cb == null) {
            return;
        }

        // Below API 23 permissions are granted at install time, so only the notification check can
        // report a refusal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            checkPermissionsBefore23(activity, permissions, cb);
        } else {
            checkPermissions23(activity, permissions, cb);
        }
    }

    /**
     * 校验权限
     * @param context  上下文
     * @param permission
     * @return 返回true表示androidmanifest已定义、false表示未定义此权限
     */
    public static boolean hasDeclarePermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        // A granted permission is declared, which skips the package scan.
        if (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
            return true;// 已经定义权限了
        }

        try {
            // Otherwise the manifest's requested permissions are scanned, ignoring case; a failed
            // package lookup returns false.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String permissions[] = packageInfo.requestedPermissions;
            if(null != permissions) {
                for (String p : permissions) {
                    if (permission.equalsIgnoreCase(p)) {
                        return true; // 已经定义权限了
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void checkPermissionsBefore23(Activity activity, String permissions[], GrantCallback cb) {
        boolean hasNotificationPermission = false;
        int result = 0;

        for (String permission : permissions) {
            if ("notification".equals(permission)) {
                try {
                    hasNotificationPermission = EjoyNotificationManagerCompat.areNotificationsEnabled(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    hasNotificationPermission = false;
                }
                result = hasNotificationPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                result = PackageManager.PERMISSION_GRANTED;
            }

            if (result == PackageManager.PERMISSION_GRANTED) {
                cb.onGranted(permission);
            } else {
                // A disabled notification setting cannot be asked for, so it goes straight to
                // never-ask.
                cb.onDenyNeverAsk(permission);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void checkPermissions23(Activity activity, String permissions[], GrantCallback cb) {
        // An empty list yields one onGranted with an empty name rather than no callback.
        if (permissions.length == 0) {
            cb.onGranted("");
            return;
        }

        int result = 0;
        boolean hasNotificationPermission = false;
        for (String permission : permissions) {
            if ("notification".equals(permission)) {
                try {
                    hasNotificationPermission = EjoyNotificationManagerCompat.areNotificationsEnabled(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    hasNotificationPermission = false;
                }
                result = hasNotificationPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            } else {
                try {
                    result = EjoyActivityCompat.checkSelfPermission(activity, permission);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A check that throws is reported as granted.
                    result = PackageManager.PERMISSION_GRANTED;
                }
            }
            if (result == PackageManager.PERMISSION_GRANTED) {
                cb.onGranted(permission);
            } else {
                // 通知权限被关闭时直接视为不再询问
                if ("notification".equals(permission)) {
                    cb.onDenyNeverAsk(permission);
                    continue;
                }
                // After a denial, true means the permission can be asked again with an
                // explanation; false is reported as never-ask, which the Lua path splits further
                // with the stored list.
                boolean shouldShowRequestPermissionRationale = EjoyActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (!shouldShowRequestPermissionRationale) {
                    cb.onDenyNeverAsk(permission);
                } else {
                    cb.onDeny(permission);
                }
            }
        }
    }

    /**
     * 通过 GrantActivity 申请权限，并记录已申请过的权限
     * @param activity
     * @param permissions
     * @param cb
     */
    public static void requestPermissions(Activity activity, String[] permissions, GrantCallback cb) {
        try {
            ArrayList<String> permissionList = new ArrayList<String>(Arrays.asList(permissions));
            int requestCode = generateRequestCode();

            // Stored before the activity starts so the result can find it by code.
            mCallbacks.put(requestCode, cb);

            Intent intent = new Intent();
            intent.setClass(activity, GrantActivity.class);
            intent.putStringArrayListExtra(REQUEST_PREMISSIONS, permissionList);
            intent.putExtra(REQUEST_CODE, requestCode);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // If building or starting the activity throws, each permission is reported denied and
            // none is recorded.
            for (String permission : permissions) {
                cb.onDeny(permission);
            }
            return;
        }
        //申请过的权限，存入sp中
        String storedPermissions = EjoyPreference.getString(PREFS_KEY_PERMISSIONS, "");
        // Only names not already in the stored string are appended. Example: stored "|A" with
        // request {A, B} becomes "|A|B".
        StringBuilder builder = new StringBuilder(storedPermissions);
        for (String permission : permissions) {
            if (!(storedPermissions + "|").contains("|" + permission + "|")) {
                builder.append("|").append(permission);
            }
        }
        EjoyPreference.setString(PREFS_KEY_PERMISSIONS, builder.toString());
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes, and codes already handled, are ignored.
        GrantCallback cb = mCallbacks.get(requestCode);
        if (cb == null) {
            return;
        }

        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            // An empty result array counts as a plain denial for each permission.
            if (grantResults == null || grantResults.length == 0) {
                cb.onDeny(permission);
                continue;
            }

            // grantResults[i] is read as the result for permissions[i].
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                cb.onGranted(permission);
            } else {
                boolean shouldShowRequestPermissionRationale = EjoyActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (!shouldShowRequestPermissionRationale) {
                    cb.onDenyNeverAsk(permission);
                } else {
                    cb.onDeny(permission);
                }
            }
        }
        // Removed after delivery, so a repeated result for the same code is ignored.
        mCallbacks.remove(requestCode);
    }

    private static int generateRequestCode() {
        // Codes run 0 to 300 and then wrap: after 300 the counter reaches 301 and resets to 0, and
        // a code reused while its earlier request is still pending replaces that callback in
        // mCallbacks.
        mRequestCode++;
        if (mRequestCode > 300) {
            mRequestCode = 0x00;
        }
        return mRequestCode;
    }
}
