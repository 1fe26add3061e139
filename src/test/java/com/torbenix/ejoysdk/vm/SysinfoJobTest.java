/*
 * Checks the system-info upcalls against what Robolectric's device reports, setting that device up
 * through shadows before each query. sync_call answers are compared as returned strings, and
 * async_call answers through answer. Events the VM receives are found in ShadowEjoySDK.log as
 * lines starting with "<- APP_EVENT". The network helper swaps the active network, so one test can
 * walk through none, Wi-Fi and mobile generations. The audio and network listener tests start a
 * monitor, change the device, idle so broadcasts and callbacks reach the SDK, and then stop it.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.cutout.CutoutGetter;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** System info as the VM asks it, checked against Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
public class SysinfoJobTest {

    /**
     * Its context supplies each system service the tests set up.
     */
    private Activity act;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
    }

    /**
     * A negative type clears the active network; otherwise a connected NetworkInfo of that type
     * and subtype is installed, and the subtype picks the mobile generation.
     */
    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void syncFactsAreTheDevicesOwn() throws Exception {
        PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
        // Expected values come from Build and the package info, so the test follows whatever
        // device Robolectric emulates.
        assertEquals(Build.MODEL, lua("sync_call SYSINFO_MODEL {}"));
        assertEquals(Build.BRAND, lua("sync_call SYSINFO_BRAND {}"));
        assertEquals(Build.VERSION.RELEASE, lua("sync_call SYSINFO_OS_VERSION {}"));
        assertEquals("com.selberix.sgzhg.unitysdk", lua("sync_call SYSINFO_PACKAGE_NAME {}"));
        assertEquals(pi.versionName, lua("sync_call SYSINFO_APP_VERSION_NAME {}"));
        // getLongVersionCode joins versionCode and versionCodeMajor into one long; the VM gets it
        // as a decimal string.
        assertEquals(String.valueOf(pi.getLongVersionCode()), lua("sync_call SYSINFO_APP_VERSION_CODE {}"));
        assertEquals("GameCenter", lua("sync_call SYSINFO_APP_NAME {}"));
        // The screen answer is JSON, compared field by field with the display metrics.
        JSONObject screen = new JSONObject(lua("sync_call SYSINFO_SCREEN {}"));
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, screen.getInt("app_width"));
        assertEquals(dm.heightPixels, screen.getInt("app_height"));
        assertEquals(dm.densityDpi, screen.getInt("density_dpi"));
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Wi-Fi is 1 in the numeric answer.
        assertEquals("1", lua("sync_call SYSINFO_NETWORK_TYPE {}"));
        assertEquals("WIFI", lua("sync_call SYSINFO_NETWORK_TYPE_NAME {}"));
    }

    @Test
    public void memoryV2AnswersFromAWorkerThread() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 4L << 30 = 4294967296 and 1L << 30 = 1073741824; the long literal keeps 4 << 30 from
        // overflowing int.
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        mi.lowMemory = true;
        shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // The memory info is set before the call, so the worker thread reads the shadow's values.
        JSONObject mem = answer(lua("async_call SYSINFO_MEMORY_V2 {}"));
        assertEquals(mi.totalMem, mem.getLong("total_mem"));
        assertEquals(mi.availMem, mem.getLong("avail_mem"));
        assertEquals(true, mem.getBoolean("low_memory"));
        // java_max is the app's own heap limit from Runtime, not device memory.
        assertEquals(Runtime.getRuntime().maxMemory(), mem.getLong("java_max"));
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        network(-1, 0);
        // No active network answers 0 and NONE.
        assertEquals("0", lua("sync_call SYSINFO_NETWORK_TYPE {}"));
        assertEquals("NONE", lua("sync_call SYSINFO_NETWORK_TYPE_NAME {}"));
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        // LTE is named 4G from the mobile subtype.
        assertEquals("4G", lua("sync_call SYSINFO_NETWORK_TYPE_NAME {}"));
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_NR);
        // NR counts as 5 in the numeric answer.
        assertEquals("5", lua("sync_call SYSINFO_NETWORK_TYPE {}"));
    }

    private static String value(String line) throws Exception {
        // Some sync answers wrap their result as {"value":...}, and this unwraps it.
        return new JSONObject(lua(line)).getString("value");
    }

    @Test
    public void idsAreKeptAndTheDeviceIdIsTheAndroidId() throws Exception {
        String utdid = value("sync_call GET_UTDID {}");
        // The UTDID is 24 characters and the same on the second ask, so it is kept, not made anew.
        assertEquals(24, utdid.length());
        assertEquals(utdid, value("sync_call GET_UTDID {}"));
        // OAID and the advertising id answer empty strings on this device.
        assertEquals("", value("sync_call GET_OAID {}"));
        assertEquals("", answer(lua("async_call GET_GOOGLE_ADVERTISING_ID {}")).getString("value"));
        // no Android id: the kept UUID stands in
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(value("sync_call GET_UUID {}"), lua("sync_call SYSINFO_DEVICE_ID {}"));
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // Once set, the Android id fills both device_id and android_id.
        assertEquals("{\"device_id\":\"a1b2\",\"android_id\":\"a1b2\"}", lua("sync_call SYSINFO_DEVICE_ANDROID_ID {}"));
    }

    @Test
    public void batteryComesFromTheStickyBroadcast() throws Exception {
        // Level 30 on a scale of 200 gives 30 * 100 / 200 = 15 percent, so the scale is used
        // rather than taken as 100.
        act.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        JSONObject b = new JSONObject(lua("sync_call SYSINFO_BATTERY {}"));
        assertEquals(15, b.getInt("percent"));
        // A full battery reports charging true.
        assertTrue(b.getBoolean("charging"));
        // the launch snapshot was taken at init, before any battery state was sent
        assertEquals(-1, new JSONObject(lua("sync_call SYSINFO_LAUNCH_BATTERY {}")).getInt("level"));
        BatteryManager bm = (BatteryManager) act.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 16);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250);
        shadowOf((PowerManager) act.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // Capacity is the property's 16, not the broadcast's 15, so V2 does not read the sticky
        // broadcast.
        assertEquals(16, answer(lua("async_call SYSINFO_BATTERY_V2 {}")).getInt("capacity"));
        JSONObject ext = answer(lua("async_call SYSINFO_BATTERY_EXT {}"));
        // A negative current_now is kept as given.
        assertEquals(-250, ext.getInt("current_now"));
        assertTrue(ext.getBoolean("power_save_mode"));
    }

    @Test
    public void cpuMonitorStartsAndStops() throws Exception {
        JSONObject once = answer(lua("async_call SYSINFO_CPU_USAGE {}"));
        assertTrue(once.has("cpu_usage"));
        // Without the monitor, a single reading carries no samples count.
        assertFalse(once.has("samples"));
        assertEquals("false", lua("sync_call SYSINFO_CPU_MONITOR_ENABLE {}"));
        lua("sync_call SYSINFO_CPU_START_MONITOR {}");
        assertEquals("true", lua("sync_call SYSINFO_CPU_MONITOR_ENABLE {}"));
        // 1.3 seconds gives the monitor time for at least one sample, as checked below.
        Thread.sleep(1300);
        JSONObject mon = answer(lua("async_call SYSINFO_CPU_USAGE {}"));
        // Stopped before the assertions, so a failure cannot leave the monitor running.
        lua("sync_call SYSINFO_CPU_STOP_MONITOR {}");
        assertTrue(mon.getInt("samples") >= 1);
        assertEquals("false", lua("sync_call SYSINFO_CPU_MONITOR_ENABLE {}"));
    }

    @Test
    public void cutoutIsDetectedUntilSetByHand() throws Exception {
        // Robolectric's display has no cutout: all insets 0, no rects, and orientation 1, which is
        // portrait.
        assertEquals("{\"has_cutout\":false,\"safe_left\":0,\"safe_top\":0,\"safe_right\":0,\"safe_bottom\":0,"
                + "\"rects\":[],\"orientation\":1}", value("sync_call GET_CUTOUT_INFO {}"));
        try {
            lua("sync_call UPATE_CUTOUT_INFO {\"has_cutout\":true,\"safe_top\":80}");
            // A manual value replaces detection and is returned as given, with no missing fields
            // filled in.
            assertEquals("{\"has_cutout\":true,\"safe_top\":80}", value("sync_call GET_CUTOUT_INFO {}"));
        } finally {
            // The manual value lives on the CutoutGetter singleton and would carry into later
            // tests unless cleared with null.
            CutoutGetter.getInstance().setManualCutoutInfo(null);
        }
    }

    @Test
    public void packagesActivitiesAndUrls() throws Exception {
        // The JSON is left open so each call can close it or append className.
        String pkg = "{\"pkgName\":\"com.example.chat\",\"url\":\"chat://a\"";
        assertEquals("false", lua("sync_call HAS_PKG_INSTALLED " + pkg + "}"));
        assertEquals("false", lua("sync_call SYSINFO_CAN_OPEN_URL {\"url\":\"chat://room\"}"));
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.chat";
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        // The package, its activity and a VIEW filter for the chat scheme are all set up, so that
        // both the package check and the URL resolution have something to find.
        pm.installPackage(pi);
        ComponentName room = new ComponentName(pi.packageName, "com.example.chat.Room");
        pm.addActivityIfNotPresent(room);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("chat");
        pm.addIntentFilterForActivity(room, f);
        assertEquals("true", lua("sync_call HAS_PKG_INSTALLED " + pkg + "}"));
        assertEquals("true", lua("sync_call SYSINFO_CAN_OPEN_URL {\"url\":\"chat://room\"}"));
        assertEquals("true", lua("sync_call CAN_RESOLVE_ACTIVITY " + pkg + "}"));
        // With className, only that exact activity counts; an unknown class answers false though
        // the package exists.
        assertEquals("true", lua("sync_call CAN_RESOLVE_ACTIVITY " + pkg + ",\"className\":\"com.example.chat.Room\"}"));
        assertEquals("false", lua("sync_call CAN_RESOLVE_ACTIVITY " + pkg + ",\"className\":\"com.example.chat.Gone\"}"));
        // invoke starts the view intent on the main thread, and idle lets it run before it is
        // read.
        lua("invoke SYSINFO_OPEN_URL {\"url\":\"chat://room\"}");
        idle();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("chat://room", open.getDataString());
    }

    @Test
    public void simulatorFlagOfLuaCounts() {
        assertEquals("false", lua("sync_call IS_SIMULATOR_BY_C_NATIVE {}"));
        lua("sync_call SET_SIMULATOR_FLAG {\"flag\":true}");
        assertEquals("true", lua("sync_call IS_SIMULATOR_BY_C_NATIVE {}"));
        // SET_SIMULATOR_FLAG without a flag clears it back to false.
        lua("sync_call SET_SIMULATOR_FLAG {}");
        assertEquals("false", lua("sync_call IS_SIMULATOR_BY_C_NATIVE {}"));
    }

    @Test
    public void audioMuteIsReportedWhileListening() throws Exception {
        // onCreate sets the launch time read below, and it is paired with onDestroy at the end of
        // the test.
        EjoySDK.getInstance().onCreate(act);
        idle();
        // The launch time is in milliseconds and only checked to be within a minute of now.
        assertTrue(Math.abs(new Date().getTime() - Long.parseLong(lua("sync_call SYSINFO_LAUNCH_TIME {}"))) < 60000);
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate counts as mute; ringerMode 1 is RINGER_MODE_VIBRATE.
        assertEquals("{\"isMute\":true,\"ringerMode\":1}", lua("sync_call SYSINFO_AUDIO_MUTE_INFO {}"));
        assertEquals("false", lua("sync_call IS_AUDIO_MUTE_LISTEN_OPEN {}"));
        lua("sync_call START_LISTEN_AUDIO_MUTE_INFO {}");
        assertEquals("true", lua("sync_call IS_AUDIO_MUTE_LISTEN_OPEN {}"));
        // Only this change, made while listening, is reported: normal is ringerMode 2 and not
        // mute.
        ringer(am, AudioManager.RINGER_MODE_NORMAL);
        lua("sync_call STOP_LISTEN_AUDIO_MUTE_INFO {}");
        // Made after the stop, so it must send no event.
        ringer(am, AudioManager.RINGER_MODE_SILENT);
        EjoySDK.getInstance().onDestroy(act);
        // Filtering by the event prefix skips the SDK's other traffic, and exactly one event must
        // match.
        assertEquals(List.of("<- APP_EVENT 11 {\"type\":\"audioMuteChange\",\"isMute\":false,\"ringerMode\":2}"),
                ShadowEjoySDK.log.stream().filter(l -> l.startsWith("<- APP_EVENT 11")).toList());
    }

    private void ringer(AudioManager am, int mode) {
        // Sets the mode, sends the ringer-changed broadcast carrying it, then idles so receivers
        // run before the next step.
        am.setRingerMode(mode);
        act.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        idle();
    }

    @Test
    public void networkStateAndItsMonitor() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        // State 1 is Wi-Fi here too.
        assertEquals("1", lua("sync_call SYSINFO_NETWORK_CURRENT_STATE {}"));
        lua("sync_call SYSINFO_NETWORK_MONITOR_START {}");
        network(-1, 0);
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each callback the monitor registered is told of the loss by hand, with a null Network.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(null);
        }
        idle();
        // Event 10 carries the new state, 0 for no network.
        assertTrue(ShadowEjoySDK.log.contains("<- APP_EVENT 10 {\"type\":\"networkStateChange\",\"state\":0}"));
        lua("sync_call SYSINFO_NETWORK_MONITOR_STOP {}");
        // Stopping unregisters every callback the monitor added.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
