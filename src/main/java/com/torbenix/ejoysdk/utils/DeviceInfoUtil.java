/*
 * Reads device facts from Android system services on each call: battery state from the sticky
 * battery broadcast, connection type, WebView user agent, app version name and screen sizes. None
 * of it is cached. getNetworkType folds the connection type and mobile subtype into one small
 * code, and getNetworkTypeName uses that code as an index into NETWORK_NAMES. BatteryInfo
 * snapshots a battery intent when it is built and turns it into JSON for the page.
 */
package com.torbenix.ejoysdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.scan.qrcode.core.utils.DisplayUtil;

import org.json.JSONObject;

/**
 * Device facts read from the system: battery, network type, user agent, app version, screen size.
 */
public class DeviceInfoUtil {

    private static final String TAG = "DeviceInfoUtil";

    // network types, as getNetworkType answers them
    public static final int NETWORK_NONE = 0;
    /**
     * Codes 2 to 5 are the mobile generations that mobileGeneration returns; they have no
     * constants and map to the names "2G" to "5G".
     */
    public static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 6;
    public static final int NETWORK_OTHER = 7;
    /**
     * Indexed by the network code, so its order must match the constants: 0 NONE, 1 WIFI, 2–5 the
     * generations, 6 MOBILE, 7 OTHER.
     */
    private static final String[] NETWORK_NAMES = {"NONE", "WIFI", "2G", "3G", "4G", "5G", "MOBILE", "OTHER"};

    /** The battery state from the sticky ACTION_BATTERY_CHANGED broadcast. */
    public static class BatteryInfo {
        private final int level;
        private final int scale;
        private final int status;
        private final int plugged;
        private final int health;
        private final int temperature;
        private final int voltage;
        private final String technology;
        /**
         * Time of the snapshot in milliseconds, taken when the object is built and not when the
         * broadcast was sent.
         */
        private final long time = System.currentTimeMillis();

        BatteryInfo(Intent intent) {
            // no sticky broadcast yet: every field stays unknown (-1)
            Intent i = intent != null ? intent : new Intent();
            level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            health = i.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            temperature = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            String tech = i.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            technology = tech != null ? tech : "";
        }

        public Object convertJsonObj() {
            JSONObject obj = new JSONObject();
            JsonUtil.pubObject(obj, "level", level);
            JsonUtil.pubObject(obj, "scale", scale);
            // Integer percent, truncated: level 37 of scale 50 gives 3700 / 50 = 74. It is -1 when
            // either value is unknown, which also avoids dividing by zero.
            JsonUtil.pubObject(obj, "percent", level >= 0 && scale > 0 ? level * 100 / scale : -1);
            JsonUtil.pubObject(obj, "status", status);
            // A full battery counts as charging as well as an actively charging one.
            JsonUtil.pubObject(obj, "charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
            JsonUtil.pubObject(obj, "plugged", plugged);
            JsonUtil.pubObject(obj, "health", health);
            JsonUtil.pubObject(obj, "temperature", temperature);
            JsonUtil.pubObject(obj, "voltage", voltage);
            JsonUtil.pubObject(obj, "technology", technology);
            JsonUtil.pubObject(obj, "time", time);
            return obj;
        }
    }

    public static BatteryInfo getBatteryInfo() {
        Context ctx = EjoySDK.getInstance().getCtx().getApplicationContext();
        // Registering a null receiver only returns the last sticky battery intent, or null if
        // there is none, and leaves nothing registered.
        Intent sticky = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return new BatteryInfo(sticky);
    }

    /** NETWORK_NONE, NETWORK_WIFI, 2..5 for the mobile generation, NETWORK_MOBILE or NETWORK_OTHER. */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected yet, is reported as NETWORK_NONE.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // Only mobile connections are refined by subtype; ethernet, VPN and other types
                // all become NETWORK_OTHER.
                return mobileGeneration(info.getSubtype());
            default:
                return NETWORK_OTHER;
        }
    }

    public static String getNetworkTypeName(Context context) {
        // For example, an LTE connection gives 4, which reads "4G"; no connection gives 0, "NONE".
        return NETWORK_NAMES[getNetworkType(context)];
    }

    /**
     * Maps a TelephonyManager subtype to its generation. IWLAN is counted with LTE as 4, and an
     * unlisted or unknown subtype falls back to NETWORK_MOBILE (6).
     */
    private static int mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return NETWORK_MOBILE;
        }
    }

    public static String getUserAgentSync(Context context) {
        try {
            // Throwable is caught because loading the WebView can fail with errors, not only
            // exceptions.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            // no WebView provider: the system's http agent
            LogUtil.w(TAG, "default user agent failed: " + t);
            // An empty string if the http.agent property is not set.
            return System.getProperty("http.agent", "");
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the manifest sets none; callers always get a string.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return DisplayUtil.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return DisplayUtil.getScreenHeight(context);
    }

    /** The full display size, bars included. */
    @SuppressWarnings("deprecation")
    public static DisplayMetrics getPhysicalResolution(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics includes the system bars, so this can be larger than getScreenWidth and
        // getScreenHeight, which use the resources' metrics.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }
}
