package com.torbenix.ejoysdk.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.torbenix.ejoysdk.export.EjoySDKAPI;
import com.torbenix.ejoysdk.export.SDKCallbackHandler;
import com.torbenix.ejoysdk.export.SDKParams;
import com.torbenix.ejoysdk.export.services.CloudGame;
import com.torbenix.ejoysdk.export.services.Config;
import com.torbenix.ejoysdk.export.services.Push;
import com.torbenix.ejoysdk.export.services.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S1, S2: EjoySDKAPI and its services against the VM stand-in, as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class EjoySDKAPITest {

    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> bodies = new ArrayList<>();
    private final EjoySDKAPI api = EjoySDKAPI.instance();

    private final SDKCallbackHandler handler = new SDKCallbackHandler() {
        public void onInitSuccess() { events.add("init"); }
        public void onInitFailed(int code, String msg) { events.add("initFailed " + msg); }
        public void onLoginSuccess(JSONObject o) { events.add("login"); bodies.add(o); }
        public void onLoginFailed(int code, String msg, JSONObject o) { events.add("loginFailed " + msg); }
        public void onEnterGameSuccess(JSONObject o) { events.add("enter"); bodies.add(o); }
        public void onEnterGameFail(int code, String msg, JSONObject o) { events.add("enterFailed " + msg); }
        public void onLogoutSuccess() { events.add("logout"); }
        public void onLogoutFailed(int code, String msg) { events.add("logoutFailed"); }
        public void onPaySuccess(String orderId, JSONObject ext) { events.add("paid " + ext.optString("product_id")); }
        public void onPayFail(int code, String msg, String orderId, JSONObject ext) { events.add("payFailed " + ext.optString("product_id")); }
        public void onExitSuccess() { events.add("exit"); }
        public void onExitFail(int code, String msg) { events.add("exitFailed"); }
        public void onQueueUpdate(String msg, int queueNum) { events.add("queue"); }
    };

    @Before
    public void init() throws Exception {
        // The SDK is a process singleton: start each test from a fresh sdkInit.
        Field state = EjoySDKAPI.class.getDeclaredField("mInitState");
        state.setAccessible(true);
        state.set(api, state.getType().getEnumConstants()[0]);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        api.sdkInit(act, new SDKParams("lang", "en"), handler);
        idle();
        assertEquals(List.of("init"), events);
        events.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginAndEnterGame() {
        api.sdkLogin();
        api.sdkEnterGame(new SDKParams("login_server", "7"));
        assertEquals(List.of("login", "enter"), events);
        String uid = bodies.get(0).optString("uid");
        assertTrue(uid.length() > 0);
        assertTrue(bodies.get(0).optString("token").length() > 0);
        assertEquals(uid, bodies.get(1).optString("uid"));
        assertTrue(bodies.get(1).optString("game_token").length() > 0);
        // a sync call answered inside the call
        assertEquals(uid, api.getService(User.class).getUserinfo().optString("uid"));
    }

    @Test
    public void payIsUnpaidUnlessTheTestPays() {
        api.sdkPay(new SDKParams("product_id", "gem1").put("count", 1));
        ShadowEjoySDK.Billing unpaid = ShadowEjoySDK.billing;
        ShadowEjoySDK.billing = order -> true;
        try {
            api.sdkPay(new SDKParams("product_id", "gem2").put("count", 1));
        } finally {
            ShadowEjoySDK.billing = unpaid;
        }
        assertEquals(List.of("payFailed gem1", "paid gem2"), events);
    }

    @Test
    public void logout() {
        api.sdkLogin();
        api.sdkLogout();
        assertEquals(List.of("login", "logout"), events);
    }

    @Test
    public void serviceReplies() throws Exception {
        // positional array
        Config config = api.getService(Config.class);
        config.setConfig("lang", "en");
        config.getConfigAsString("lang", new Config.GetConfigAsStringCallback() {
            public void onResult(String value) { events.add("config " + value); }
        });
        // formatted object
        api.getService(CloudGame.class).isCloudGameAvailable(new CloudGame.CGAvailableCallback() {
            public void onResult(boolean available) { events.add("cloud " + available); }
        });
        // sync value, through the device facility ADD_LOCAL_NOTIFICATION
        long id = api.getService(Push.class).addLocalNotification("body", "title",
                new JSONObject().put("second", 60), null, null);
        assertEquals(List.of("config en", "cloud false"), events);
        assertTrue(id > 0);
    }
}
