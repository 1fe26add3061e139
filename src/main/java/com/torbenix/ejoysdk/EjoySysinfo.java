/*
 * Gathers device, app, screen, memory, storage, battery, network and cutout facts into strings or
 * JSONObjects for Lua, and answers the methods taking a callback id through
 * LuaCall.onAsyncCallResponse. Every lookup goes through ctx(), which prefers the application
 * context saved by init and otherwise falls back to the SDK activity's one. init also starts the
 * OAID request, whose listener fills sOaid later, so getOAID gives "" until that answer arrives.
 * The two install ids are made lazily and kept in a preferences file of their own, while the
 * advertising id is cached in memory only after a successful lookup.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.torbenix.ejoysdk.cutout.CutoutGetter;
import com.torbenix.ejoysdk.cutout.utils.ScreenUtil;
import com.torbenix.ejoysdk.scan.qrcode.core.utils.DisplayUtil;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.GpuUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and app facts for Lua, read from the system. Google's advertising id and the OAID come
 * from their SDKs, looked up by name; without them the answer is "".
 */
public class EjoySysinfo {

    private static final String TAG = "EjoySysinfo";
    /**
     * Preferences file that holds the generated utdid and uuid, kept apart from EjoyPreference's
     * store.
     */
    private static final String PREFS = "ejoysdk_sysinfo";

    /**
     * Set by init; while it is still null, ctx() falls back to the SDK activity.
     */
    private static Context sContext;
    /**
     * Null means either not fetched yet or the last attempt failed, so getGoogleAdvertisingId
     * tries again; volatile so a value written on a worker thread is seen by other threads.
     */
    private static volatile String sGaid;
    /**
     * Starts as "" so getOAID never returns null; it is written from whatever thread calls the
     * listener.
     */
    private static volatile String sOaid = "";

    /**
     * Calling init again replaces the saved context and starts another OAID request.
     */
    public static void init(Activity activity) {
        sContext = activity.getApplicationContext();
        initOaid(sContext);
    }

    // the app context; before init, the SDK's activity
    private static Context ctx() {
        // If init has not run and the SDK has no activity either, getCtx() is null and this throws
        // NullPointerException.
        return sContext != null ? sContext : EjoySDK.getInstance().getCtx().getApplicationContext();
    }

    // ---- ids ----

    /** A 24-character id made once per install and kept. */
    public static String getUtdid() {
        // 18 random bytes encoded as Base64 with no line wrap give exactly 24 characters (18 / 3 *
        // 4 = 24), with no '=' padding because 18 is a multiple of 3.
        return storedId("utdid", true);
    }

    public static String getUuid() {
        return storedId("uuid", false);
    }

    /**
     * Synchronized so two first calls can't each create and store a different id: the read, the
     * check and the write all happen under the class lock, and apply() updates the in-memory map
     * before the lock is released.
     */
    private static synchronized String storedId(String key, boolean utdid) {
        SharedPreferences sp = ctx().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(key, null);
        // Null means this key was never stored, so it is created once here and then returned
        // unchanged on every later call.
        if (id == null) {
            if (utdid) {
                byte[] bytes = new byte[18];
                new SecureRandom().nextBytes(bytes);
                id = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } else {
                id = UUID.randomUUID().toString();
            }
            sp.edit().putString(key, id).apply();
        }
        return id;
    }

    private static String androidId() {
        // Settings.Secure can return null, which is turned into "" so callers only have to test
        // for empty.
        String id = Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** The Android id; the kept UUID where the device gives none. */
    public static String deviceId() {
        String id = androidId();
        // For example, a device that gives "" or null for its Android id gets the kept UUID, which
        // stays the same across calls until the app's data is cleared.
        return TextUtils.isEmpty(id) ? getUuid() : id;
    }

    /**
     * Returns both values so Lua can tell the source of device_id: when android_id is "",
     * device_id is the kept UUID.
     */
    public static Object getDeviceWithAndroidId(JSONObject params, byte[] chunk) {
        JSONObject ret = new JSONObject();
        JsonUtil.pubObject(ret, "device_id", deviceId());
        JsonUtil.pubObject(ret, "android_id", androidId());
        return ret;
    }

    public static String getOAID() {
        return sOaid;
    }

    // MSA's MdidSdkHelper.InitSdk answers through its IIdentifierListener
    private static void initOaid(Context context) {
        // Every step here is reflective, so a missing class or method, or any exception thrown by
        // InitSdk, ends in the catch and leaves sOaid as "".
        try {
            Class<?> helper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Class<?> listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            // A dynamic proxy implements the listener interface at runtime, and every call to it
            // on that interface ends in invoke below.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only an OnSupport call with two arguments and a non-null second one
                            // is handled; any other call returns null with no effect.
                            if ("OnSupport".equals(method.getName()) && args != null && args.length == 2 && args[1] != null) {
                                // getOAID is looked up on the runtime class of the second
                                // argument, so no compile-time type from that library is needed.
                                Object oaid = args[1].getClass().getMethod("getOAID").invoke(args[1]);
                                sOaid = oaid != null ? oaid.toString() : "";
                                LogUtil.i(TAG, "oaid ready");
                            }
                            return null;
                        }
                    });
            // InitSdk is static, so it is invoked with a null receiver; the context, true and the
            // proxy listener are passed in that order to match the (Context, boolean, listener)
            // signature looked up here.
            helper.getMethod("InitSdk", Context.class, boolean.class, listenerClass).invoke(null, context, true, listener);
        } catch (Throwable e) {
            LogUtil.w(TAG, "OAID not available: " + e);
        }
    }

    /** Blocks; "" when Play services' identifier library is absent or fails. */
    public static String getGoogleAdvertisingId() {
        // A cache hit is only possible after an earlier successful lookup.
        if (sGaid != null) {
            return sGaid;
        }
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            // getAdvertisingIdInfo is static and invoked reflectively; if it returns null,
            // info.getClass() throws a NullPointerException, which the Throwable catch turns into
            // "".
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, ctx());
            Object id = info.getClass().getMethod("getId").invoke(info);
            // A null id is not cached, so the next call queries again.
            if (id != null) {
                sGaid = id.toString();
                return sGaid;
            }
        } catch (Throwable e) {
            LogUtil.w(TAG, "advertising id not available: " + e);
        }
        // Both failure and a null id end here, and "" is never cached.
        return "";
    }

    public static void getGoogleAdvertisingIdAysnc(final int cbid) {
        // The blocking lookup runs on TaskPool's high-priority network queue so the caller's
        // thread is not held; cbid is then answered with {"value": id}, where id is "" on failure.
        TaskPool.postNetworkTaskHigh(new Runnable() {
            @Override
            public void run() {
                JSONObject ret = new JSONObject();
                JsonUtil.pubObject(ret, "value", getGoogleAdvertisingId());
                LuaCall.onAsyncCallResponse(cbid, ret, null);
            }
        });
    }

    // ---- device and app ----

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPackageName() {
        return ctx().getPackageName();
    }

    public static String getAppName() {
        Context c = ctx();
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        try {
            // Gives 0 when the package can't be found.
            return ctx().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppVersionName() {
        return DeviceInfoUtil.getAppVersionName(ctx());
    }

    /**
     * One snapshot built from several sources: total_mem comes from getMemory, and the screen size
     * is the physical resolution, not the app window.
     */
    public static JSONObject getDeviceStaticInfo() {
        Context c = ctx();
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "brand", Build.BRAND);
        JsonUtil.pubObject(info, "model", Build.MODEL);
        JsonUtil.pubObject(info, "manufacturer", Build.MANUFACTURER);
        JsonUtil.pubObject(info, "device", Build.DEVICE);
        JsonUtil.pubObject(info, "product", Build.PRODUCT);
        JsonUtil.pubObject(info, "hardware", Build.HARDWARE);
        JsonUtil.pubObject(info, "board", Build.BOARD);
        JsonUtil.pubObject(info, "os_version", Build.VERSION.RELEASE);
        JsonUtil.pubObject(info, "sdk_int", Build.VERSION.SDK_INT);
        // SUPPORTED_ABIS is copied into a JSON array in the order Build gives it.
        JsonUtil.pubObject(info, "abis", new JSONArray(java.util.Arrays.asList(Build.SUPPORTED_ABIS)));
        JsonUtil.pubObject(info, "cpu_cores", Runtime.getRuntime().availableProcessors());
        JsonUtil.pubObject(info, "total_mem", getMemory(c).optLong("total_mem"));
        DisplayMetrics dm = DeviceInfoUtil.getPhysicalResolution(c);
        JsonUtil.pubObject(info, "screen_width", dm.widthPixels);
        JsonUtil.pubObject(info, "screen_height", dm.heightPixels);
        JsonUtil.pubObject(info, "density_dpi", dm.densityDpi);
        JsonUtil.pubObject(info, "locale", Locale.getDefault().toString());
        JsonUtil.pubObject(info, "package_name", c.getPackageName());
        JsonUtil.pubObject(info, "app_version_name", getAppVersionName());
        JsonUtil.pubObject(info, "app_version_code", getAppVersionCode());
        return info;
    }

    /**
     * width and height come from the physical resolution, while app_width and app_height come from
     * the resources' DisplayMetrics, so the two pairs can differ.
     */
    public static JSONObject getScreen(JSONObject params, byte[] chunk) {
        Context c = ctx();
        DisplayMetrics real = DeviceInfoUtil.getPhysicalResolution(c);
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "width", real.widthPixels);
        JsonUtil.pubObject(info, "height", real.heightPixels);
        JsonUtil.pubObject(info, "app_width", dm.widthPixels);
        JsonUtil.pubObject(info, "app_height", dm.heightPixels);
        // Float values are widened to double so the JSON keeps their fractional part.
        JsonUtil.pubObject(info, "density", (double) dm.density);
        JsonUtil.pubObject(info, "density_dpi", dm.densityDpi);
        JsonUtil.pubObject(info, "xdpi", (double) real.xdpi);
        JsonUtil.pubObject(info, "ydpi", (double) real.ydpi);
        JsonUtil.pubObject(info, "dark_mode", DisplayUtil.isDarkMode(c));
        // orientation and refresh_rate need an activity, so both keys are absent when the SDK has
        // none.
        Activity act = EjoySDK.getInstance().getCtx();
        if (act != null) {
            JsonUtil.pubObject(info, "orientation", ScreenUtil.getOrientation(act));
            JsonUtil.pubObject(info, "refresh_rate", (double) act.getWindowManager().getDefaultDisplay().getRefreshRate());
        }
        return info;
    }

    public static JSONObject getOpenGLInfo(JSONObject params, byte[] chunk) {
        return GpuUtil.getGpuInfo(ctx());
    }

    // ---- memory and storage ----

    public static JSONObject getMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "total_mem", mi.totalMem);
        JsonUtil.pubObject(info, "avail_mem", mi.availMem);
        JsonUtil.pubObject(info, "threshold", mi.threshold);
        JsonUtil.pubObject(info, "low_memory", mi.lowMemory);
        JsonUtil.pubObject(info, "memory_class", am.getMemoryClass());
        return info;
    }

    public static JSONObject getStorage(Context context) {
        // Always the internal data partition, whatever context is passed.
        return statFs(Environment.getDataDirectory());
    }

    /**
     * "external" is present only when the app's external files directory exists and storage is
     * mounted; "external_state" is always present so Lua can see why "external" is missing.
     */
    public static JSONObject getStorageInfo(Context context) {
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "internal", statFs(Environment.getDataDirectory()));
        File ext = context.getExternalFilesDir(null);
        if (ext != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            JsonUtil.pubObject(info, "external", statFs(ext));
        }
        JsonUtil.pubObject(info, "external_state", Environment.getExternalStorageState());
        return info;
    }

    /**
     * On failure, for example a path StatFs can't read, the object returned holds only the keys
     * written before the exception, possibly none.
     */
    private static JSONObject statFs(File dir) {
        JSONObject info = new JSONObject();
        try {
            StatFs fs = new StatFs(dir.getAbsolutePath());
            JsonUtil.pubObject(info, "total", fs.getTotalBytes());
            JsonUtil.pubObject(info, "avail", fs.getAvailableBytes());
            JsonUtil.pubObject(info, "free", fs.getFreeBytes());
        } catch (Exception e) {
            LogUtil.w(TAG, "statfs " + dir + " failed: " + e);
        }
        return info;
    }

    // ---- battery ----

    public static JSONObject getBattery() {
        // Converts DeviceInfoUtil's battery snapshot to JSON; batteryV2 adds its fields to this
        // same object.
        return (JSONObject) DeviceInfoUtil.getBatteryInfo().convertJsonObj();
    }

    /**
     * Adds BatteryManager's capacity (percent) and charge counter (microampere-hours) to the basic
     * battery object.
     */
    private static JSONObject batteryV2() {
        JSONObject info = getBattery();
        BatteryManager bm = (BatteryManager) ctx().getSystemService(Context.BATTERY_SERVICE);
        JsonUtil.pubObject(info, "capacity", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        JsonUtil.pubObject(info, "charge_counter", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER));
        return info;
    }

    public static void getBatteryV2(int cbid) {
        // Answers synchronously on the caller's thread, unlike the advertising id lookup.
        LuaCall.onAsyncCallResponse(cbid, batteryV2(), null);
    }

    /**
     * Adds current_now and current_average (microamperes), energy_counter (nanowatt-hours) and
     * power save mode; thermal_status is added only on Android 10 (Q) and later, where
     * getCurrentThermalStatus exists.
     */
    public static void getBatteryExt(int cbid, JSONObject params) {
        JSONObject info = batteryV2();
        BatteryManager bm = (BatteryManager) ctx().getSystemService(Context.BATTERY_SERVICE);
        JsonUtil.pubObject(info, "current_now", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        JsonUtil.pubObject(info, "current_average", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE));
        JsonUtil.pubObject(info, "energy_counter", bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER));
        PowerManager pm = (PowerManager) ctx().getSystemService(Context.POWER_SERVICE);
        JsonUtil.pubObject(info, "power_save_mode", pm.isPowerSaveMode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            JsonUtil.pubObject(info, "thermal_status", pm.getCurrentThermalStatus());
        }
        LuaCall.onAsyncCallResponse(cbid, info, null);
    }

    // ---- network ----

    public static int getNetworkType() {
        return DeviceInfoUtil.getNetworkType(ctx());
    }

    public static String getNetworkTypeName() {
        return DeviceInfoUtil.getNetworkTypeName(ctx());
    }

    @SuppressWarnings("deprecation")
    public static JSONObject getWifiInfo() {
        WifiManager wm = (WifiManager) ctx().getSystemService(Context.WIFI_SERVICE);
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "enabled", wm.isWifiEnabled());
        WifiInfo wi = wm.getConnectionInfo();
        if (wi != null) {
            int ip = wi.getIpAddress();
            JsonUtil.pubObject(info, "ssid", wi.getSSID());
            JsonUtil.pubObject(info, "bssid", wi.getBSSID());
            JsonUtil.pubObject(info, "rssi", wi.getRssi());
            JsonUtil.pubObject(info, "link_speed", wi.getLinkSpeed());
            JsonUtil.pubObject(info, "frequency", wi.getFrequency());
            JsonUtil.pubObject(info, "ip", String.format(Locale.ROOT, "%d.%d.%d.%d",
                    ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff));
        }
        return info;
    }

    /**
     * Values come straight from TelephonyManager; sim_state, phone_type and data_network_type are
     * that class's int constants.
     */
    public static JSONObject getMobileInfo() {
        TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject info = new JSONObject();
        JsonUtil.pubObject(info, "operator_name", tm.getNetworkOperatorName());
        JsonUtil.pubObject(info, "operator", tm.getNetworkOperator());
        JsonUtil.pubObject(info, "sim_operator", tm.getSimOperator());
        JsonUtil.pubObject(info, "sim_operator_name", tm.getSimOperatorName());
        JsonUtil.pubObject(info, "country_iso", tm.getNetworkCountryIso());
        JsonUtil.pubObject(info, "sim_state", tm.getSimState());
        JsonUtil.pubObject(info, "phone_type", tm.getPhoneType());
        try {
            JsonUtil.pubObject(info, "data_network_type", tm.getDataNetworkType());
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted
            LogUtil.w(TAG, "data network type: " + e.getMessage());
        }
        return info;
    }

    public static boolean isVPNConnected() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // True as soon as any network reports VPN transport; caps is null for a network that went
        // away after getAllNetworks returned.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    // ---- cutout ----

    public static JSONObject getCutoutInfo() {
        // Uses the SDK activity, not ctx()'s application context.
        return CutoutGetter.getInstance().getCutoutInfo(EjoySDK.getInstance().getCtx());
    }

    public static void setManualCutoutInfo(JSONObject cutoutInfo) {
        // The manual info is stored in the CutoutGetter singleton, so it is shared process-wide.
        CutoutGetter.getInstance().setManualCutoutInfo(cutoutInfo);
    }

    // ---- packages and urls ----

    public static boolean hasPkgInstalled(Context context, String pkgName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
            return pi != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** params: "action" (default VIEW), "url", "pkgName", "className". */
    public static Object canResolveActivity(Context context, JSONObject params) {
        // A missing action defaults to ACTION_VIEW, empty fields are skipped, and className is
        // used only together with pkgName; for example {"pkgName":"p","className":"c"} builds an
        // explicit VIEW intent for component p/c with no data.
        Intent intent = new Intent(params.optString("action", Intent.ACTION_VIEW));
        String url = params.optString("url");
        String pkg = params.optString("pkgName");
        String cls = params.optString("className");
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
        }
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
            if (!TextUtils.isEmpty(cls)) {
                intent.setClassName(pkg, cls);
            }
        }
        // Returned as a boxed Boolean: true when some activity resolves the intent.
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    public static Object canOpenUrl(JSONObject params) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.optString("url")));
        return ctx().getPackageManager().resolveActivity(intent, 0) != null;
    }

    public static void openUrl(JSONObject params, byte[] chunk) {
        String url = params.optString("url");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // Started from the SDK activity, so no FLAG_ACTIVITY_NEW_TASK is needed; only
            // ActivityNotFoundException is caught, and any other exception reaches the caller.
            EjoySDK.getInstance().getCtx().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "no activity opens " + url);
        }
    }
}
