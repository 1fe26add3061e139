/*
 * Holds the helpers the other job tests of this package import, plus tests of the timer,
 * broadcasts, badges, support queries and the bridge's handling of unknown types and bad JSON.
 * start() resets the SDK's init state, runs sdkInit with a handler that records callback names,
 * then clears ShadowEjoySDK.log so each test sees only its own traffic. lua() runs one line and
 * returns the VM's last result: the sync answer, or the cbid of an async call. Async answers are
 * found by scanning that log for the matching ASYNC_CALL line, polled by await while the main
 * looper runs.
 */
package com.torbenix.ejoysdk.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.badge.BadgeManager;
import com.torbenix.ejoysdk.export.EjoySDKAPI;
import com.torbenix.ejoysdk.export.SDKCallbackHandler;
import com.torbenix.ejoysdk.export.SDKParams;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Timer, broadcasts/badges/misc, and LuaCall's error paths, as upcalls of the VM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobTest {

    // ---- helpers shared by the job tests of this package

    /** The SDK is a process singleton: back to "not initialised", so that the next sdkInit runs anew. */
    public static void resetInit() throws Exception {
        Field state = EjoySDKAPI.class.getDeclaredField("mInitState");
        state.setAccessible(true);
        // The first constant of the field's enum type is taken as the not-initialised state, so
        // this relies on that enum's declaration order.
        state.set(EjoySDKAPI.instance(), state.getType().getEnumConstants()[0]);
    }

    /** Starts the SDK as a game does (EjoySDKAPI.sdkInit) and returns its activity. */
    static Activity start() throws Exception {
        resetInit();
        EjoySDKAPI api = EjoySDKAPI.instance();
        List<String> calls = new ArrayList<>();
        // Every handler method is implemented by recording its name and returning null, so any
        // callback the SDK makes shows up in calls.
        SDKCallbackHandler handler = (SDKCallbackHandler) Proxy.newProxyInstance(SDKCallbackHandler.class.getClassLoader(),
                new Class<?>[] {SDKCallbackHandler.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return null;
                });
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        api.sdkInit(act, new SDKParams("lang", "en"), handler);
        // Runs the posted init work before checking that exactly one callback, onInitSuccess,
        // arrived.
        idle();
        assertEquals(List.of("onInitSuccess"), calls);
        // Dropping the init-time lines keeps answered() from matching traffic that predates the
        // test.
        ShadowEjoySDK.log.clear();
        return act;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one VM line ("sync_call|async_call|invoke TYPE JSON"): the sync result, or the cbid. */
    static String lua(String line) {
        // The result is read straight after doString; for async_call it is the cbid to pass to
        // answered or answer.
        EjoySDK.getInstance().doString(line);
        return EjoySDK.getInstance().getLastResult();
    }

    /** The ASYNC_CALL answer the VM has received for cbid, or null. */
    static JSONObject answered(String cbid) throws Exception {
        // The trailing space stops cbid 1 from matching a line for cbid 12.
        String head = "<- ASYNC_CALL " + cbid + " ";
        // Scanned under the log's lock, so appends made under the same lock cannot interleave with
        // the iteration.
        synchronized (ShadowEjoySDK.log) {
            for (String l : ShadowEjoySDK.log) {
                // The first matching line wins; a later line for the same cbid is never returned.
                if (l.startsWith(head)) return new JSONObject(l.substring(head.length()));
            }
        }
        return null;
    }

    /** Waits (5 s at most) for the answer to cbid, running the main looper meanwhile. */
    static JSONObject answer(String cbid) throws Exception {
        await(() -> answered(cbid) != null);
        return answered(cbid);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // 500 tries with a 10 ms sleep each give about 5 s of wall time; each try runs the main
        // looper first, so posted work gets executed before the check.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    // ---- tests

    private Activity act;

    @Before
    public void setUp() throws Exception {
        act = start();
    }

    @Test
    public void timerOnceAnswersAfterItsDelay() throws Exception {
        String cbid = lua("async_call TIMER_ONCE {\"delay\":500}");
        idle();
        // The first idle runs the call itself; 499 ms of fake time is still short of the 500 ms
        // delay, and one more millisecond brings the empty answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(answered(cbid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("{}", answered(cbid).toString());
    }

    @Test
    public void sendBroadcastReachesAReceiver() {
        List<Intent> got = new ArrayList<>();
        act.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("test.PING"), Context.RECEIVER_NOT_EXPORTED);
        // The int, string and boolean extras keep their types, as the typed getters below show.
        lua("invoke SEND_BROADCAST {\"action\":\"test.PING\",\"extras\":{\"n\":3,\"s\":\"hi\",\"b\":true}}");
        idle();
        assertEquals(1, got.size());
        assertEquals(3, got.get(0).getIntExtra("n", 0));
        assertEquals("hi", got.get(0).getStringExtra("s"));
        assertTrue(got.get(0).getBooleanExtra("b", false));
    }

    @Test
    public void badgeConfigIsKept() throws Exception {
        lua("invoke UPDATE_BADGE_CONFIG {\"root\":{\"mail\":2}}");
        Field tree = BadgeManager.class.getDeclaredField("mTree");
        tree.setAccessible(true);
        // The badge tree is private, so it is read by reflection from the BadgeManager instance.
        assertEquals(2, ((JSONObject) tree.get(BadgeManager.instance())).getJSONObject("root").getInt("mail"));
    }

    @Test
    public void supportFunctionsAndDebuggable() throws Exception {
        JSONObject f = new JSONObject(lua("sync_call GET_SUPPORT_FUNCTIONS {}"));
        // Exactly these four keys are reported, each true.
        assertEquals(4, f.length());
        for (String k : new String[] {"http_stop", "make_dirs", "http_download_range_v2", "notification_permission"}) {
            assertTrue(k, f.getBoolean(k));
        }
        // the app's debuggable flag, read at init
        assertEquals("false", lua("sync_call IS_EJOYSDK_DEBUGABLE {}"));
        // The flag is read at init, so the SDK is started again for the change to take effect.
        act.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        assertEquals("true", lua("sync_call IS_EJOYSDK_DEBUGABLE {}"));
    }

    @Test
    public void unknownTypesGetNoAnswer() throws Exception {
        // An unknown sync type yields a null result; the unknown async and invoke calls leave the
        // bridge usable.
        assertNull(lua("sync_call NO_SUCH_TYPE {}"));
        String cbid = lua("async_call NO_SUCH_TYPE {}");
        lua("invoke NO_SUCH_TYPE {}");
        // the bridge still works afterwards, and the unknown cbid stays unanswered
        answer(lua("async_call TIMER_ONCE {\"delay\":0}"));
        assertNull(answered(cbid));
    }

    @Test
    public void badJsonIsDropped() throws Exception {
        assertEquals(Build.MODEL, lua("sync_call SYSINFO_MODEL {}"));
        // Malformed JSON gives a null sync result, the async timer never answers even after 1 s of
        // looper time, and the keystore set is not applied, so the get returns null.
        assertNull(lua("sync_call SYSINFO_MODEL {oops"));
        String cbid = lua("async_call TIMER_ONCE {\"delay\":0");
        lua("invoke KEYSTORE_SET {\"key\":\"k\",\"value\":\"v\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(answered(cbid));
        assertNull(lua("sync_call KEYSTORE_GET {\"key\":\"k\"}"));
    }

    @Test
    public void supportAnswersAndKillApp() {
        assertEquals("{}", lua("sync_call SUPPORT_SAVE_TO_ALBUM {}"));
        assertEquals("{}", lua("sync_call SUPPORT_COMPLIANCE_CHECK {}"));
        assertEquals("{\"value\":true}", lua("sync_call IS_SUPPORT_HANDLING_FILE_CACHE {}"));
        assertEquals("{\"value\":true}", lua("sync_call IS_SUPPORT_HARDWARE_INFO {}"));
        // Robolectric's Process only records the kill
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // KILL_APP returns an empty string, and the shadow records the pid as killed.
        assertEquals("", lua("sync_call KILL_APP {}"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
