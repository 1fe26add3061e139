/*
 * Exercises the public EjoySDKAPI, its getService services and the EjoySDK lifecycle hooks against
 * ShadowEjoySDK, which answers the calls the SDK makes to its VM. Every SDK callback ends in
 * handler or in a cb() callback, which write one string per event to events, so each test asserts
 * on the exact list and order of events. init() calls MiscJobTest.resetInit, runs sdkInit on a
 * fresh activity, checks that only init was reported and clears events. Messages sent to the VM
 * are checked as ShadowEjoySDK.log lines starting with "<- ", and the static ShadowEjoySDK.paid
 * decides whether a payment succeeds.
 */
package com.torbenix.ejoysdk.vm;

import static com.torbenix.ejoysdk.vm.MiscJobTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ixnevio.gamecenter.host.GameServer;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.export.EjoySDKAPI;
import com.torbenix.ejoysdk.export.SDKCallbackHandler;
import com.torbenix.ejoysdk.export.SDKParams;
import com.torbenix.ejoysdk.export.services.BadgeManager;
import com.torbenix.ejoysdk.export.services.CampaignCenter;
import com.torbenix.ejoysdk.export.services.CloudGame;
import com.torbenix.ejoysdk.export.services.Common;
import com.torbenix.ejoysdk.export.services.Config;
import com.torbenix.ejoysdk.export.services.Pay;
import com.torbenix.ejoysdk.export.services.Permission;
import com.torbenix.ejoysdk.export.services.Push;
import com.torbenix.ejoysdk.export.services.RealtimeMsg;
import com.torbenix.ejoysdk.export.services.User;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** EjoySDKAPI and its services against the VM stand-in, as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class EjoySDKAPITest {

    /**
     * Event strings in arrival order; tests compare the whole list, so an extra or missing
     * callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * JSON bodies of login and enter-game successes, in the same order as their events.
     */
    private final List<JSONObject> bodies = new ArrayList<>();
    private final EjoySDKAPI api = EjoySDKAPI.instance();

    /**
     * Turns each SDK callback into one event string; pay events keep product_id, and onPayFail
     * also code and msg, so the channel's failure reaches the assert as sent.
     */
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
        public void onPayFail(int code, String msg, String orderId, JSONObject ext) { events.add("payFailed " + ext.optString("product_id") + " " + code + " " + msg); }
        public void onExitSuccess() { events.add("exit"); }
        public void onExitFail(int code, String msg) { events.add("exitFailed"); }
        public void onQueueUpdate(String msg, int queueNum) { events.add("queue"); }
    };

    @Before
    public void init() throws Exception {
        // resetInit comes first so that this sdkInit reports init again, which the assert below
        // expects.
        MiscJobTest.resetInit();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        api.sdkInit(act, new SDKParams("lang", "en"), handler);
        // Idle so the init reply is delivered before events is checked.
        idle();
        assertEquals(List.of("init"), events);
        events.clear();
    }

    @Test
    public void loginAndEnterGame() {
        // Login and enter game report inside the calls themselves, with no idle, so events can be
        // checked right after.
        api.sdkLogin();
        api.sdkEnterGame(new SDKParams("login_server", "7"));
        assertEquals(List.of("login", "enter"), events);
        String uid = bodies.get(0).optString("uid");
        assertTrue(uid.length() > 0);
        assertTrue(bodies.get(0).optString("token").length() > 0);
        // Enter game answers with the same uid that login gave, plus its own game_token.
        assertEquals(uid, bodies.get(1).optString("uid"));
        assertTrue(bodies.get(1).optString("game_token").length() > 0);
        // a sync call answered inside the call
        assertEquals(uid, api.getService(User.class).getUserinfo().optString("uid"));
    }

    @Test
    public void payIsUnpaidUnlessTheTestPays() {
        // With paid false this pay fails with code -1 and message unpaid.
        api.sdkPay(new SDKParams("product_id", "gem1").put("count", 1));
        ShadowEjoySDK.paid = true;
        try {
            api.sdkPay(new SDKParams("product_id", "gem2").put("count", 1));
        } finally {
            ShadowEjoySDK.paid = false;
        }
        // the channel's own code and message reach the game
        assertEquals(List.of("payFailed gem1 -1 unpaid", "paid gem2"), events);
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
        // Both async service callbacks have already run, as no idle comes before this check.
        assertEquals(List.of("config en", "cloud false"), events);
        // The sync reply of addLocalNotification is an id greater than zero.
        assertTrue(id > 0);
    }

    /**
     * Records name with the success data, or name with code and msg on failure, so one events list
     * shows both outcomes.
     */
    private SdkCallback<Object> cb(String name) {
        return new SdkCallback<Object>() {
            public void onSuccess(Object data) { events.add(name + " " + data); }
            public void onFail(int code, String msg) { events.add(name + " " + code + " " + msg); }
        };
    }

    /**
     * True only when exactly one log line starts with head, so a message sent twice fails as a
     * missing one does.
     */
    private static boolean logged(String head) {
        return ShadowEjoySDK.log.stream().filter(l -> l.startsWith(head)).count() == 1;
    }

    @Test
    public void gameCallsReachTheVm() throws Exception {
        // The player info set by the game is read back by a sync invoke of
        // ejoysdk_gangplank.player_info.
        api.sdkSetPlayerInfo(new SDKParams("player_id", "p1"));
        assertEquals("p1", api.syncInvoke("ejoysdk_gangplank", "player_info", JSONObject.class).optString("player_id"));
        api.sdkCommitEvent("", new SDKParams());
        // The event name, its params and the extra params become the three elements of the
        // commit_event argument array.
        api.sdkCommitEvent("level", new SDKParams("n", 3), new SDKParams());
        api.sdkShowUserCenter();
        api.sdkShowCustomService();
        api.sdkShowAgreement();
        // The log check for ejoysdk.WebView.open matches only the head of its arguments, the empty
        // url and two empty maps.
        api.openWebview(new HashMap<>(), cb("created"), cb("closed"));
        assertTrue(logged("<- native.modules.logbus.commit_event [\"level\",{\"n\":3},{}]"));
        assertTrue(logged("<- native.core.login.open_user_center []") && logged("<- native.core.login.show_agreement []"));
        assertTrue(logged("<- native.core.login.open_custom_service []") && logged("<- ejoysdk.WebView.open [\"\",{},{},"));
        // An empty platform and qq fail through the callback; system succeeds and starts a
        // chooser.
        api.sdkShare("", new SDKParams(), cb("share"));
        api.sdkShare("qq", new SDKParams("text", "hi"), cb("share"));
        api.sdkShare("system", new SDKParams("title", "T").put("text", "hi"), cb("share"));
        idle();
        // The chooser is the next started activity, and the wrapped intent in its EXTRA_INTENT
        // holds the shared text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("hi", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        api.getAgeMark(new HashMap<>(), cb("age"));
        api.openAgeMarkPage(cb("agePage"));
        api.sdkExit();
        // Successful replies come as JSON arrays, e.g. [true,{}] for the age mark and a list of
        // {msg, succ} for the share.
        assertEquals(List.of("share -99 分享平台为空", "share -1 unsupported platform qq", "share [{\"msg\":\"\",\"succ\":true}]",
                "age [true,{}]", "agePage [true]", "exit"), events);
    }

    @Test
    public void downloadFileFetchesAnAssetOfTheSdkServer() throws Exception {
        // GameServer.start serves its data's assets; server.data is read later to compare the
        // banner bytes.
        GameServer server = GameServer.start(RuntimeEnvironment.getApplication());
        List<Object> got = new ArrayList<>();
        SdkCallback<Object> file = new SdkCallback<Object>() {
            // Takes data.fileData from the first reply element, which holds the bytes when
            // loadBinData is set.
            public void onSuccess(Object data) { got.add(((JSONArray) data).optJSONObject(0).optJSONObject("data").opt("fileData")); }
            public void onFail(int code, String msg) { got.add(code); }
        };
        HashMap<String, Object> opts = new HashMap<>();
        opts.put("loadBinData", true);
        try {
            api.downloadFile("banner", opts, file);
            // downloadFile answers asynchronously, so each step waits for its result before the
            // next call.
            MiscJobTest.await(() -> got.size() == 1);
            api.downloadFile("none", opts, file);
            MiscJobTest.await(() -> got.size() == 2);
            // no loadBinData: the result without the file bytes
            api.downloadFile("banner", new HashMap<>(), file);
            MiscJobTest.await(() -> got.size() == 3);
        } finally {
            server.stop();
        }
        assertArrayEquals(server.data.getJSONObject("assets").getString("banner").getBytes(StandardCharsets.UTF_8), (byte[]) got.get(0));
        // An unknown asset fails with the HTTP status 404 as its code.
        assertEquals(404, got.get(1));
        assertEquals(null, got.get(2));
        // The caller's options map is changed by downloadFile: isNativeCall is set on it.
        assertEquals(true, opts.get("isNativeCall"));
    }

    @Test
    public void otherServicesUnpackTheirReplies() {
        // Each service unwraps the VM reply into its callback's typed arguments: no products come
        // back as {}, no campaigns as a zero-length array.
        api.getService(Pay.class).getProductInfos("gem1", new Pay.GetProductInfosCallback() {
            public void onResult(boolean ok, JSONObject data) { events.add("products " + data); } });
        api.getService(Common.class).asyncGetPkgInfo(new Common.AsyncGetPkgInfoCallback() {
            public void onResult(JSONObject ret) { events.add("pkg " + ret.optString("package_name")); } });
        api.getService(Permission.class).asyncSupportComplianceCheck(new Permission.AsyncSupportComplianceCheckCallback() {
            public void onResult(boolean supported) { events.add("compliance " + supported); } });
        api.getService(RealtimeMsg.class).getRealtimeMsgs(new JSONObject(), new RealtimeMsg.GetRealtimeMsgsCallback() {
            public void onResult(boolean ok, JSONArray msgs) { events.add("msgs " + msgs); } });
        api.getService(BadgeManager.class).getBadgeTree("app", "u1", new BadgeManager.GetBadgeTreeCallback() {
            public void onResult(boolean ok, String tree) { events.add("badge " + ok); } });
        api.getService(CampaignCenter.class).getCenterList(new String[] {"g1"}, new CampaignCenter.GetCenterListCallback() {
            public void onResult(boolean ok, JSONObject[] data) { events.add("campaigns " + data.length); } });
        // the failure layout [false, code, msg]
        api.getService(User.class).getSelfAccountInfo(new User.GetSelfAccountInfoCallback() {
            public void onResult(boolean ok, JSONObject info) { events.add("account"); }
            public void onFailure(boolean ok, int code, String msg) { events.add("account " + code + " " + msg); } });
        assertEquals(List.of("products {}", "pkg com.selberix.sgzhg.unitysdk", "compliance true", "msgs []", "badge true",
                "campaigns 0", "account -1 not logged in"), events);
        // consume answers synchronously with true.
        assertTrue(api.getService(BadgeManager.class).consume("app", "dev"));
    }

    @Test
    public void lifecycleEventsReachTheVm() throws Exception {
        EjoySDK sdk = EjoySDK.getInstance();
        // Mute and network listening start before the log is cleared, so their changes later show
        // up as APP_EVENT lines while the start calls do not.
        MiscJobTest.lua("sync_call START_LISTEN_AUDIO_MUTE_INFO {}");
        MiscJobTest.lua("sync_call SYSINFO_NETWORK_MONITOR_START {}");
        ShadowEjoySDK.log.clear();
        // The activity's launch intent carries a url, which is reported as handleOpenUrl.
        Activity game = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1"))).setup().get();
        sdk.onCreate(game);
        sdk.onStart(game);
        sdk.onResume(game);
        sdk.onNewIntent(game, new Intent(Intent.ACTION_VIEW, Uri.parse("game://gift/7")));
        sdk.onPause(game);
        sdk.onStop(game);
        sdk.onBackPress(null);
        // Landscape, night mode and 320 dpi come back as orientation, is_dark and scale 2.0, since
        // 320 / 160 = 2.
        Configuration conf = new Configuration(game.getResources().getConfiguration());
        conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
        conf.uiMode = Configuration.UI_MODE_NIGHT_YES;
        conf.densityDpi = 320;
        sdk.onConfigurationChanged(game, conf);
        idle();
        Context app = game.getApplicationContext();
        Intent ringer = new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // A silent ringer is reported as isMute true with ringerMode 0, the value of
        // RINGER_MODE_SILENT.
        app.sendBroadcast(ringer.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        idle();
        // Each registered network callback loses a network, which is reported as
        // networkStateChange with state 0.
        for (ConnectivityManager.NetworkCallback nc : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            nc.onLost(ShadowNetwork.newInstance(1));
        }
        // no mute events once the activity is gone
        sdk.onDestroy(game);
        // This vibrate broadcast comes after onDestroy, and the expected list below holds only the
        // silent change.
        app.sendBroadcast(ringer.putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE));
        idle();
        MiscJobTest.lua("sync_call STOP_LISTEN_AUDIO_MUTE_INFO {}");
        List<String> ev = new ArrayList<>();
        for (String l : ShadowEjoySDK.log) {
            // substring(13) drops the "<- APP_EVENT " prefix, and escaped slashes are unescaped so
            // the urls compare as written.
            if (l.startsWith("<- APP_EVENT ")) ev.add(l.substring(13).replace("\\/", "/"));
        }
        // The fifth APP_EVENT is the configuration change; removing it leaves the rest for the
        // list compare, and substring(2) drops its one-digit code and space before parsing.
        JSONObject config = new JSONObject(ev.remove(4).substring(2));
        assertEquals(List.of("0 {\"type\":\"handleOpenUrl\",\"url\":\"game://open?x=1\"}",
                "0 {\"type\":\"handleOpenUrl\",\"url\":\"game://gift/7\"}", "1 {}", "2 {}",
                "11 {\"type\":\"audioMuteChange\",\"isMute\":true,\"ringerMode\":0}",
                "10 {\"type\":\"networkStateChange\",\"state\":0}"), ev);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, config.getInt("orientation"));
        assertTrue(config.getBoolean("is_dark"));
        assertEquals(2.0, config.getDouble("scale"), 0);
    }

    @Test
    public void paramsOfEveryKindReachTheVmAndDoublesComeBack() throws Exception {
        MiscJobTest.resetInit();
        // The init params hold an int array and a null value; the log check shows ids as [1,2]
        // right before the object closes, so none is left out.
        api.sdkInit(Robolectric.buildActivity(Activity.class).setup().get(),
                new SDKParams("ids", new int[] {1, 2}).put("none", null), handler);
        idle();
        // Java arrays passed to invoke become nested JSON arrays in the argument list.
        api.invoke("m", "f", new int[] {3, 4}, new String[] {"a"});
        assertTrue(logged("<- native.core.init.init [{\"ids\":[1,2]},") && logged("<- m.f [[3,4],[\"a\"]]"));
        // The private static config of ShadowEjoySDK is reached by reflection to plant a double
        // with a fraction.
        Field config = ShadowEjoySDK.class.getDeclaredField("config");
        config.setAccessible(true);
        ((JSONObject) config.get(null)).put("ts", 1700000000123.5);
        api.invoke("native.modules.ejoysdk_config", "get_config_orig_type", "ts", cb("ts"));
        // 1700000000123.5 comes back as 1.7000000001235E12, so the fractional part is kept rather
        // than cut to a long.
        assertEquals(List.of("init", "ts [1.7000000001235E12]"), events);
    }
}
