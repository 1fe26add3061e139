package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.answer;
import static com.torbenix.ejoysdk.vm.MiscJobTest.lua;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** S3: system info as the VM asks it, checked against Robolectric's device. */
@RunWith(RobolectricTestRunner.class)
public class SysinfoJobTest {

    private Activity act;

    @Before
    public void setUp() throws Exception {
        act = MiscJobTest.start();
    }

    private void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void syncFactsAreTheDevicesOwn() throws Exception {
        PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
        assertEquals(Build.MODEL, lua("sync_call SYSINFO_MODEL {}"));
        assertEquals(Build.BRAND, lua("sync_call SYSINFO_BRAND {}"));
        assertEquals(Build.VERSION.RELEASE, lua("sync_call SYSINFO_OS_VERSION {}"));
        assertEquals("com.selberix.sgzhg.unitysdk", lua("sync_call SYSINFO_PACKAGE_NAME {}"));
        assertEquals(pi.versionName, lua("sync_call SYSINFO_APP_VERSION_NAME {}"));
        assertEquals(String.valueOf(pi.getLongVersionCode()), lua("sync_call SYSINFO_APP_VERSION_CODE {}"));
        assertEquals("GameCenter", lua("sync_call SYSINFO_APP_NAME {}"));
        JSONObject screen = new JSONObject(lua("sync_call SYSINFO_SCREEN {}"));
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, screen.getInt("app_width"));
        assertEquals(dm.heightPixels, screen.getInt("app_height"));
        assertEquals(dm.densityDpi, screen.getInt("density_dpi"));
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("1", lua("sync_call SYSINFO_NETWORK_TYPE {}"));
        assertEquals("WIFI", lua("sync_call SYSINFO_NETWORK_TYPE_NAME {}"));
    }

    @Test
    public void memoryV2AnswersFromAWorkerThread() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        mi.lowMemory = true;
        shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        JSONObject mem = answer(lua("async_call SYSINFO_MEMORY_V2 {}"));
        assertEquals(mi.totalMem, mem.getLong("total_mem"));
        assertEquals(mi.availMem, mem.getLong("avail_mem"));
        assertEquals(true, mem.getBoolean("low_memory"));
        assertEquals(Runtime.getRuntime().maxMemory(), mem.getLong("java_max"));
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        network(-1, 0);
        assertEquals("0", lua("sync_call SYSINFO_NETWORK_TYPE {}"));
        assertEquals("NONE", lua("sync_call SYSINFO_NETWORK_TYPE_NAME {}"));
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", lua("sync_call SYSINFO_NETWORK_TYPE_NAME {}"));
        network(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("5", lua("sync_call SYSINFO_NETWORK_TYPE {}"));
    }
}
