/*
 * Robolectric tests that drive GameCenterActivity's bridge methods the way Unity calls them.
 * Results are read from three places: messages captured in UnityPlayer.messages, request URLs
 * recorded by the GameServer the base class starts, and lines in ShadowEjoySDK.log from the SDK's
 * VM. Each test launches the activity through the base class, often via loggedIn, then calls a
 * bridge and blocks in unity or await until the expected message or request appears. Messages
 * accumulate across calls, so tests clear UnityPlayer.messages before repeating a call whose
 * earlier answer would otherwise satisfy the check at once.
 */
package com.ixnevio.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Button;

import com.ixnevio.gamecenter.host.GameServer;
import com.torbenix.ejoysdk.vm.Billings;
import com.torbenix.ejoysdk.vm.ShadowEjoySDK;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The game's jobs, each started through GameCenterActivity's bridges as Unity calls them. */
public class GameCenterJobsTest extends GameCenterTestBase {

    /**
     * True when any Robolectric log entry under tag contains part; the activity's own log lines
     * are checked this way.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches ShadowEjoySDK.log for part, holding the list's monitor for the whole iteration.
     */
    private static boolean vmGot(String part) {
        synchronized (ShadowEjoySDK.log) {
            for (String line : ShadowEjoySDK.log) {
                if (line.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Launch alone must init the SDK and report the first step to the game server.
     * UnityPlayer.currentActivity must also point at this activity, so later Unity calls reach it.
     */
    @Test
    public void startInitsSdkAndReportsFirstStep() {
        launch(false);
        // Both parts are matched on the recorded requests: the step path with gid 3, and step=-1
        // as the first step reported.
        await(() -> requested("/index.php/p12/step/gid/3?") && requested("step=-1"));
        assertTrue(logged("ixnevio", "初始化成功"));
        assertEquals(UnityPlayer.currentActivity, activity);
    }

    @Test
    public void debugScreenButtonsCallTheirBridges() throws Exception {
        // Debug mode inflates the debug screen; every listed button must exist as a Button with a
        // click listener before any is pressed.
        launch(true);
        String[] ids = {"dynamicupdate", "updatedown", "server", "login", "quickLogin", "accountcenter", "payment",
                "entergame", "maintainNotice", "udppush"};
        for (String id : ids) {
            View b = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            // The id is the assertion message, so a missing or inert button is named in the
            // failure.
            assertTrue(id, b instanceof Button && b.hasOnClickListeners());
        }
        // Each button is matched to the Unity message or SDK page its bridge produces. login runs
        // ahead of quickLogin, whose server_login answer must carry code 0.
        click("login");
        unity("login_success");
        click("quickLogin");
        assertEquals("0", new JSONObject(unity("server_login")).optString("code"));
        click("server");
        unity("server_list");
        click("accountcenter");
        unity("show_exit");
        click("dynamicupdate");
        unity("dynamic_update");
        click("updatedown");
        unity("dynamic_done");
        click("maintainNotice");
        opened("custom_service");
        click("udppush");
        opened("user_center");
        // With no goods list fetched, payment must only raise the toast checked below instead of
        // starting a purchase.
        click("payment");
        assertEquals("没有商品列表信息,请先获取商品列表", ShadowToast.getTextOfLatestToast());
        click("entergame");
        unity("auth_logout");
    }

    private void click(String id) {
        activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
    }

    @Test
    public void loginMapsTheSdkAccount() throws Exception {
        String userid = loggedIn();
        assertTrue(userid.startsWith("g") && userid.length() > 1);
        // The id sent to loginthree is the game id minus its leading g: game id g123 pairs with
        // userid=123.
        assertTrue(requested("/loginthree?userid=" + userid.substring(1)));
        // Login also stores the server-list URL built from the game server base.
        assertEquals(server.base + "/serverlist", activity.mServerListUrl);
        // Login also hides the navigation bar through the decor view's system UI flags.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // Cleared so login_success from loginEx must arrive on its own rather than match the
        // earlier one.
        UnityPlayer.messages.clear();
        activity.loginEx("someone", 0);
        unity("login_success");
    }

    /**
     * Two failure paths: loginthree answering a blank userid, then LOGIN_THREE pointing at port 1
     * on localhost, where the request is expected to fail. Neither may produce login_success.
     */
    @Test
    public void blankUseridOrNoServerFailsLogin() throws Exception {
        launch(false);
        // A single space must count as blank.
        server.data.getJSONObject("loginthree").put("userid", " ");
        activity.login("13");
        unity("login_failed");
        // Cleared so the second login_failed is awaited afresh rather than matched by the first.
        UnityPlayer.messages.clear();
        meta().putString("LOGIN_THREE", "http://127.0.0.1:1/loginthree");
        activity.login("13");
        unity("login_failed");
        assertNull(last("login_success"));
    }

    @Test
    public void enterServerLogsIntoTheGameServer() throws Exception {
        // Installs a known signing certificate so the login request's signinfo can be predicted as
        // GameServer.md5 of its bytes.
        Signature sig = new Signature("3082abcd");
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{sig};
        String userid = loggedIn();
        activity.loginServer("7");
        // The sid and platformuserid echoed to Unity must match the requested server and the
        // logged-in id.
        JSONObject answer = new JSONObject(unity("server_login"));
        assertEquals("7", answer.getString("sid"));
        assertEquals(userid, answer.getString("platformuserid"));
        // The login URL carries pid 12, gid 3, the sid, the user id, the signature md5, the
        // package name and a token, in this order.
        assertTrue(requested("/index.php/p12/login/pid/12/gid/3/sid/7/o_system/android?platformuserid=" + userid
                + "&signinfo=" + GameServer.md5(sig.toByteArray()) + "&packagename=com.selberix.sgzhg.unitysdk&token="));
        // The device report with the activity's device id comes after the login answer, so it is
        // awaited.
        await(() -> requested("/index.php/p12/device/gid/3/sid/7?ixnevio_deviceid=" + activity.ixnevio_deviceid));
        // After logout, entering server 8 must fail with auth_failed, close its dialog and send no
        // request for sid 8.
        activity.loginout();
        activity.loginServer("8");
        unity("auth_failed");
        // Waits for the latest dialog to close, so the request check below runs after the attempt
        // has finished.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(requested("/sid/8/"));
    }

    @Test
    public void logoutAndStatus() {
        loggedIn();
        activity.loginout();
        // After loginout, auth_logout carries an empty payload and isLogin reports the string
        // false.
        assertEquals("", unity("auth_logout"));
        activity.isLogin();
        assertEquals("false", unity("auth_status"));
    }

    @Test
    public void serverList() throws Exception {
        loggedIn();
        activity.getServerList();
        // The serverlist array from the server must reach Unity unchanged, compared as JSON text.
        assertEquals(server.data.getJSONArray("serverlist").toString(), unity("server_list"));
    }

    @Test
    public void productLists() throws Exception {
        launch(false);
        activity.getGoodsList();
        // The plain list has two entries, the first named Month card; the pro list is stored in
        // its own field with one entry.
        assertEquals(2, new JSONArray(unity("goods_list")).length());
        assertEquals("Month card", activity.mProductList.getJSONObject(0).getString("name"));
        activity.getGoodsList_pro();
        unity("goods_list_pro");
        assertEquals(1, activity.mProductList_pro.length());
    }

    /**
     * Covers the buy outcomes against the fetched goods list: an unknown id and a blocked product
     * give no order, and a valid product gives an order then pay_failed. Then buy_pro with billing
     * set to pay succeeds.
     */
    @Test
    public void purchase() throws Exception {
        String userid = loggedIn();
        activity.loginServer("1");
        unity("server_login");
        activity.getGoodsList();
        unity("goods_list");
        activity.buy("no.such.product");
        // hk_gem_60 is refused with the contact-support toast, also without an order, as the null
        // check below confirms for both calls.
        activity.buy("com.bbgame.xinsgz.hk_gem_60");
        assertEquals("该档位不能充值，麻烦联系客服！", ShadowToast.getTextOfLatestToast());
        assertNull(last("get_change_order"));
        activity.buy("com.bbgame.xinsgz.hk_yueka_225");
        // The order string is sid|product|userid|475|digits, e.g.
        // 1|com.bbgame.xinsgz.hk_yueka_225|g5|475|123.
        assertTrue(unity("get_change_order").matches("1\\|com\\.bbgame\\.xinsgz\\.hk_yueka_225\\|" + userid + "\\|475\\|\\d+"));
        // Billing has not been set to pay, so this purchase must end in pay_failed.
        unity("pay_failed");
        assertNull(last("pay_success"));

        UnityPlayer.messages.clear();
        activity.getGoodsList_pro();
        unity("goods_list_pro");
        // With paid(true) the billing step succeeds; the finally puts it back so later tests see
        // failing payments again.
        Billings.paid(true);
        try {
            activity.buy_pro("com.bbgame.xinsgz.hk_pack_90", "r9");
            unity("pay_success");
        } finally {
            Billings.paid(false);
        }
        // A successful payment commits a game.pay event to the VM's logbus module carrying the
        // user id.
        assertTrue(vmGot("<- native.modules.logbus.commit_event [\"game.pay\",{\"userid\":\"" + userid + "\""));
        assertNull(last("pay_failed"));
        // Exactly two orders are counted since the clear, each with role id r9 between 475 and the
        // trailing digits.
        int orders = 0;
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals("get_change_order")) {
                orders++;
                assertTrue(m[2].matches("1\\|com\\.bbgame\\.xinsgz\\.hk_pack_90\\|" + userid + "\\|475\\|r9\\|\\d+"));
            }
        }
        assertEquals(2, orders);
    }

    /**
     * Role reports land in four places: enterGame in the VM, gameRoleInfo at the roleinfo
     * endpoint, payGameRoleInfo in activity fields, and levelUp, createRole and chengjiu in the
     * ixnevio log.
     */
    @Test
    public void roleReports() throws Exception {
        String userid = loggedIn();
        activity.loginServer("1");
        unity("server_login");
        activity.enterGame("r1", "Hero", "5", "1", "S1", "");
        // Each effect is awaited, since the reports complete after the bridge call returns.
        await(() -> vmGot("Hero"));
        activity.gameRoleInfo("r1", "Hero", "6", "1", "S1", "x", "3");
        // The query holds platformuserid, rolename, level and extra in that order; the other
        // arguments are not part of this match.
        await(() -> requested("/index.php/p12/roleinfo/gid/3/sid/1?platformuserid=" + userid + "&rolename=Hero&level=6&extra=x"));
        activity.payGameRoleInfo("100", "vip2", "e");
        await(() -> "100".equals(activity.gameMoney) && "vip2".equals(activity.gameVip) && "e".equals(activity.gameExtraPay));
        activity.levelUp("7");
        activity.createRole("r2", "Mage", "1", "1", "S1", "");
        activity.chengjiu("Hero", "r1", "1", "S1", "9");
        await(() -> logged("ixnevio", "levelup:7") && logged("ixnevio", "createRole:roleId:r2")
                && logged("ixnevio", "unlockAchievement:roleId:r1"));
    }

    @Test
    public void stepTracking() {
        launch(false);
        activity.gameStepInfo("5");
        activity.gameStepInfoFlag("6", "2");
        // gameStepInfo sends step alone; gameStepInfoFlag appends flag right after it.
        await(() -> requested("&step=5") && requested("&step=6&flag=2"));
    }

    @Test
    public void hotUpdateFilesAndZip() throws Exception {
        launch(false);
        // First the per-file update: two files listed, both downloaded with version.txt written as
        // 2, after which a second check lists none. Then the zip path, tried with version.txt
        // missing.
        activity.getDynamicUpdate("GameRes");
        assertEquals(2, new JSONObject(unity("dynamic_update")).getJSONArray("files").length());
        activity.downDynamicUpdate();
        assertEquals("GameRes", unity("dynamic_done"));
        // Progress reads done/total, here 2/2 after both files.
        assertEquals("2/2", last("dynamic_progress"));
        File version = new File(activity.getFilesDir(), "GameRes/config/version.txt");
        assertEquals("2", new String(java.nio.file.Files.readAllBytes(version.toPath())));
        UnityPlayer.messages.clear();
        activity.getDynamicUpdate("GameRes");
        assertEquals(0, new JSONObject(unity("dynamic_update")).getJSONArray("files").length());

        // Deleting version.txt makes the zip check report an update again.
        version.delete();
        UnityPlayer.messages.clear();
        activity.getDynamicUpdateZip("GameRes");
        assertTrue(new JSONObject(unity("dynamic_update_zip")).getBoolean("update"));
        activity.downDynamicUpdateZip();
        assertEquals("GameRes", unity("dynamic_done"));
        assertTrue(version.exists() && new File(activity.getFilesDir(), "GameRes/lua/main.lua").exists());
        UnityPlayer.messages.clear();
        activity.getDynamicUpdateZip("GameRes");
        // With version.txt and the unpacked files back, the same zip is reported as current.
        assertFalse(new JSONObject(unity("dynamic_update_zip")).getBoolean("update"));
        // clearUpdateCache clears the unpacked files: the package is new again
        activity.clearUpdateCache();
        // clearUpdateCache finishes the activity, which is awaited before asking again.
        await(() -> activity.isFinishing());
        UnityPlayer.messages.clear();
        activity.getDynamicUpdateZip("GameRes");
        assertTrue(new JSONObject(unity("dynamic_update_zip")).getBoolean("update"));
        activity.downDynamicUpdateZip();
        unity("dynamic_done");
        assertTrue(version.exists());
    }

    @Test
    public void clearUpdateCache() throws Exception {
        // clearUpdateCache must delete the whole GameRes directory, toast its success message and
        // finish the activity.
        launch(false);
        File cached = new File(activity.getFilesDir(), "GameRes/a.txt");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        activity.clearUpdateCache();
        await(() -> activity.isFinishing());
        assertEquals("清理成功. 請重啟遊戲.", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.getParentFile().exists());
    }

    @Test
    public void notchInfo() throws Exception {
        launch(false);
        activity.openNotchScreen();
        // Under Robolectric no notch is reported, so hasNotchScreen is the string false and
        // notchHeight equals the status bar height.
        JSONObject info = new JSONObject(unity("notchScreenInfo"));
        assertEquals("false", info.getString("hasNotchScreen"));
        assertEquals(BaseMainActivity.getStatusBarHeight(activity), info.getInt("notchHeight"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharePictureIsScaled() throws Exception {
        launch(false);
        File picture = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The 4:3 source of 1600x1200 must come out 800x480, so width and height are not
            // scaled by the same factor.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.sharePlatform(1, "title", "content", picture.getAbsolutePath());
        // The share file is awaited until it has a non-zero length before it is decoded.
        await(() -> new File(activity.getFilesDir(), "zhidian/share.png").length() > 0);
        Bitmap shared = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "zhidian/share.png").getAbsolutePath());
        assertEquals(800, shared.getWidth());
        assertEquals(480, shared.getHeight());

        // a file that is no picture makes no share picture, and the game goes on
        launch(false);
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no picture".getBytes());
        }
        // The earlier share.png is deleted so its absence below shows no new file was written.
        new File(activity.getFilesDir(), "zhidian/share.png").delete();
        activity.sharePlatform(1, "title", "content", text.getAbsolutePath());
        assertFalse(new File(activity.getFilesDir(), "zhidian/share.png").exists());
    }

    @Test
    public void sdkPagesExitDialogAndExit() {
        // Opens the customer-service and user-center SDK pages and checks show_exit. Then it traps
        // System.exit with a SecurityManager, so exit() can be seen to request status 0 without
        // ending the test JVM.
        launch(false);
        activity.contactCustomer();
        opened("custom_service");
        activity.OpenChannelUserCenter();
        opened("user_center");
        activity.showExit();
        unity("show_exit");
        final int[] exit = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Records the status, then throws so the JVM keeps running.
                exit[0] = status;
                throw new SecurityException("exit trapped");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            activity.exit();
            await(() -> exit[0] == 0);
        } finally {
            // Restores the previous manager even when the await times out.
            System.setSecurityManager(old);
        }
    }

    @Test
    public void deviceAndGameInfo() throws Exception {
        // Each bridge is fed a known system value through Robolectric: a sticky battery broadcast
        // at level 40, a set total memory, and the clipboard read back.
        String userid = loggedIn();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40));
        activity.getBattery();
        assertEquals(40, new JSONObject(unity("battery")).getInt("level"));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1L << 31 is 2147483648 bytes; the long shift keeps it from overflowing int.
        mi.totalMem = 1L << 31;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        activity.getMemory();
        assertEquals(1L << 31, new JSONObject(unity("memory")).getLong("total_mem"));
        activity.getPlatform();
        // Platform is reported as 12, the same pid the login URL carries.
        assertEquals("12", unity("platform"));
        activity.getPlatformUserId();
        assertEquals(userid, unity("platform_userid"));
        activity.setClipoboard("copied text");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        await(() -> cm.hasPrimaryClip() && "copied text".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
        activity.getMaintainNotice();
        assertEquals(server.data.getJSONObject("notice").toString(), unity("maintain_notice"));
        activity.updateInfo();
        assertEquals(server.base + "/download", new JSONObject(unity("update_info")).getString("url"));
        // restartApplication must finish the activity and leave an alarm scheduled with
        // AlarmManager.
        activity.restartApplication();
        await(() -> activity.isFinishing());
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void voiceRecording() {
        launch(false);
        // record_start and record_result must carry the same path, a file under ejoysdk_record
        // named from the user id; playVedio echoes that path in play_start.
        activity.startRecordVedio("127.0.0.1", "u1", "2");
        String path = unity("record_start");
        assertTrue(path.contains("/ejoysdk_record/u1_"));
        assertEquals(path, unity("record_result"));
        activity.playVedio(path);
        assertEquals(path, unity("play_start"));
    }

    @Test
    public void udpPush() throws Exception {
        launch(false);
        // udpPush connects to the test server's port, gets a welcome naming the user, and then
        // relays a later push from the server to Unity.
        activity.udpPush("127.0.0.1", String.valueOf(server.port), "u1");
        assertEquals("welcome u1", unity("udp_push"));
        assertTrue(server.push("u1", "event 42"));
        // last is polled instead of unity, because udp_push already holds the welcome and unity
        // would return it at once.
        await(() -> "event 42".equals(last("udp_push")));
    }
}
