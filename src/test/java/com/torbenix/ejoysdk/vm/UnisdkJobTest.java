/*
 * Exercises the UniSDK upcalls and the FIREBASE channel by sending VM lines to EjoySDK and reading
 * what the VM is sent back from ShadowEjoySDK.log. run clears the log, runs the lines and idles,
 * so received sees only that run's lines. A callback triggered outside run must clear the log
 * itself. init starts the activity and runs UNISDK_INIT before every test.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.UserInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The UniSDK upcalls and the FIREBASE adapter, as the VM makes them. */
@RunWith(RobolectricTestRunner.class)
public class UnisdkJobTest {

    private Activity activity;

    @Before
    public void init() throws Exception {
        activity = MiscJobTest.start();
        run("invoke UNISDK_INIT {}");
    }

    /** Runs VM lines; answers the last result and leaves in the log what the VM received. */
    private static String run(String lines) {
        // Clearing first limits received to this run.
        ShadowEjoySDK.log.clear();
        // doString may hold several newline-separated lines, and getLastResult gives the last
        // one's result, such as an async_call's cbid.
        EjoySDK.getInstance().doString(lines);
        idle();
        return EjoySDK.getInstance().getLastResult();
    }

    private static List<String> received(String prefix) {
        List<String> found = new ArrayList<>();
        // Walks a copy, so lines appended meanwhile cannot disturb the loop.
        for (String line : new ArrayList<>(ShadowEjoySDK.log)) {
            if (line.startsWith("<- " + prefix)) {
                // Drops "<- " (3 characters) and the prefix, so "<- UNISDK_EVENT 5 {...}" becomes
                // "5 {...}".
                found.add(line.substring(3 + prefix.length()).trim());
            }
        }
        return found;
    }

    @Test
    public void accountCallsReachTheVmAsUnisdkEvents() throws Exception {
        run("invoke UNISDK_INIT {}");
        // Event 5 answers the init, for channel ALL.
        assertEquals(List.of("5 {\"succ\":true,\"channel\":\"ALL\"}"), received("UNISDK_EVENT"));

        run("invoke UNISDK_LOGIN {\"channel\":\"FIREBASE\",\"params\":{}}\n"
                + "invoke UNISDK_PAY {\"channel\":\"FIREBASE\",\"orderId\":\"o1\",\"params\":{}}\n"
                + "invoke UNISDK_LOGOUT {\"channel\":\"FIREBASE\"}\n"
                + "invoke UNISDK_EXIT {\"channel\":\"FIREBASE\"}");
        List<String> events = received("UNISDK_EVENT");
        // Four lines give four events in call order: login 1, pay 3, logout 2 and exit 6.
        assertEquals(4, events.size());
        // substring(2) skips the one-digit event code and its space.
        JSONObject login = new JSONObject(events.get(0).substring(2));
        // Login and pay fail on this channel but still answer with an event.
        assertTrue(events.get(0).startsWith("1 ") && !login.getBoolean("succ"));
        JSONObject pay = new JSONObject(events.get(1).substring(2));
        assertTrue(events.get(1).startsWith("3 ") && !pay.getBoolean("succ"));
        // The pay event carries the order id as order_id.
        assertEquals("o1", pay.getString("order_id"));
        assertTrue(events.get(2).startsWith("2 {\"channel\":\"FIREBASE\""));
        assertEquals("6 {\"channel\":\"FIREBASE\",\"succ\":true}", events.get(3));
    }

    @Test
    public void accountSwitchReachesTheVm() throws Exception {
        // The listener is a private field of SDKProxy; calling its onSwitch acts as the channel
        // reporting an account switch.
        Field listener = SDKProxy.class.getDeclaredField("mAuthListener");
        listener.setAccessible(true);
        UserInfo user = new UserInfo();
        user.channel = "FIREBASE";
        // This path bypasses run, so the log is cleared by hand.
        ShadowEjoySDK.log.clear();
        ((AuthListener) listener.get(SDKProxy.getInstance())).onSwitch(user, null);
        idle();
        // Account switch is event 7.
        assertTrue(received("UNISDK_EVENT").get(0).startsWith("7 {\"succ\":true,\"channel\":\"FIREBASE\""));
    }

    @Test
    public void firebaseAdapterCallsAndCasts() throws Exception {
        // The last line is the async_call, so run returns its cbid.
        String cbid = run("invoke UNISDK_CAST {\"channel\":\"FIREBASE\",\"type\":\"CAST_INIT\"}\n"
                + "async_call UNISDK_ASYNC_CALL {\"channel\":\"FIREBASE\",\"type\":\"ASYNC_GET_TOKEN\"}");
        // A second idle lets the async reply arrive after run's own idle.
        idle();
        // The reply is logged as ASYNC_CALL followed by the cbid.
        String reply = received("ASYNC_CALL " + cbid).get(0);
        JSONObject token = new JSONObject(reply);
        assertEquals(0, token.getInt("code"));
        // The token starts with the same id that SYNC_GET_SENDER_ID returns, followed by a colon.
        assertTrue(token.getJSONObject("body").getString("token").startsWith("100000000001:"));

        assertTrue(run("sync_call UNISDK_SYNC_CALL {\"channel\":\"FIREBASE\",\"type\":\"SYNC_GET_SENDER_ID\"}")
                .contains("100000000001"));
        // The push ability lists FIREBASE.
        assertTrue(run("sync_call UNISDK_GET_ABILITY {\"ability\":\"push\"}").contains("[\"FIREBASE\"]"));

        run("invoke UNISDK_CAST {\"channel\":\"FIREBASE\",\"type\":\"CAST_COMMIT_EVENT\","
                + "\"event_name\":\"level_up\",\"params\":{\"level\":3}}");
        boolean logged = false;
        // The event is confirmed through the channel's log tag, where params print as key=value.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("level_up") && item.msg.contains("level=3");
        }
        assertTrue(logged);
    }

    @Test
    public void notificationOpenExtrasReachTheVmAfterLuaInit() {
        // The extras arrive before Lua init and are held until CAST_LUA_INIT_FINISH, since run
        // clears the log and still finds both events.
        EjoySDK.getInstance().onNewIntent(activity, new Intent().putExtra("ejoy:msg_id", "m7").putExtra("other", "x"));
        run("invoke UNISDK_CAST {\"channel\":\"FIREBASE\",\"type\":\"CAST_LUA_INIT_FINISH\"}");
        List<String> events = received("UNISDK_EVENT");
        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("EVT_ON_SERVER_NOTIFICATION\"") && events.get(0).contains("\"msg_id\":\"m7\""));
        assertTrue(events.get(1).contains("EVT_ON_SERVER_NOTIFICATION_OPEN"));
        // The open event leaves out the extra without the ejoy: prefix.
        assertTrue(!events.get(1).contains("other"));
    }
}
