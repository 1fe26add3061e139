/*
 * Connects the game's Android activity to an account and payment SDK. Lifecycle events are passed
 * on to the SDK, and requests from the game layer (login, server entry, purchase, logout, exit)
 * become SDK calls. Results come back through one shared callback handler, which updates login
 * state and reports each outcome with sendMessageToUnityPlayer. Login runs in order: accountLogin
 * starts SDK login, then onLoginSuccess calls loginThree to fetch the platform user id and URLs
 * over HTTP. Next, accountLoginServer asks the SDK to enter a server, and onEnterGameSuccess
 * builds the game-server login request from that stored state. Purchases depend on the product
 * list and on the ids set by those earlier steps.
 */
package com.ixnevio.gamecenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.export.EjoySDKAPI;
import com.torbenix.ejoysdk.export.SDKCallbackHandler;
import com.torbenix.ejoysdk.export.SDKParams;
import com.ixnevio.gamecenter.net.CallBack;
import com.ixnevio.gamecenter.net.HttpConnect;
import com.ixnevio.gamecenter.utl.DialogManager;
import com.ixnevio.gamecenter.utl.FileOperationUtil;
import com.ixnevio.gamecenter.utl.SignUtil;
import com.ixnevio.notchlib.INotchScreen;
import com.ixnevio.notchlib.NotchScreenManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseMainActivity extends Basic {
    /**
     * Set to the newest instance in onCreate; callbacks and helpers reach the activity through it,
     * so it points at whichever instance was created last.
     */
    public static BaseMainActivity baseMainActivity;
    /**
     * Init settings are kept in a field so onInitFailed can call sdkInit again with the same
     * values.
     */
    SDKParams params = new SDKParams();
    /**
     * Filled from open_id in the loginThree response and sent as userid in the game-server login
     * URL; it stays empty until that response arrives.
     */
    private String openid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before init, so callbacks that sdkInit may trigger can already use the static
        // reference.
        baseMainActivity = this;
        init();
        initIxnevio();
    }

    private void init() {
        stepInfo("-1");
        // Prints only to standard output; getObbDirs returns an array, so the second line prints
        // the array reference rather than its paths.
        System.out.println("getObbDir():" + getObbDir());
        System.out.println("getObbDirs():" + getObbDirs());
        initSdk();
    }

    private void initSdk() {
        // The SDK's onCreate runs before sdkInit, matching the lifecycle forwarding further down.
        EjoySDK.getInstance().onCreate(this);
        // put returns the params object, so the three settings chain; these fixed values are
        // reused when init is retried.
        params.put("server_env", "P10520").put("overseas", true).put("lang", "zh-hant");
        // The result arrives at onInitSuccess or onInitFailed in mSDKCallbackHandler.
        EjoySDKAPI.instance().sdkInit(this, params, mSDKCallbackHandler);
    }

    /**
     * One handler is shared by init, login, enter-game, logout, pay and exit; it passes outcomes
     * to the game layer as named events such as login_failed, auth_logout or pay_success.
     */
    SDKCallbackHandler mSDKCallbackHandler = new SDKCallbackHandler() {

        @Override
        public void onInitSuccess() {
            Log.d("ixnevio", "初始化成功");
        }

        @Override
        public void onInitFailed(int code, String msg) {
            // The retry below passes baseMainActivity because, inside this anonymous handler, this
            // refers to the handler and not the activity; the params field makes the retry send
            // the same settings.
            Log.d("ixnevio", "初始化失败: " + msg + ", code: " + code);
            // 失败后重新初始化
            EjoySDKAPI.instance().sdkInit(baseMainActivity, params, mSDKCallbackHandler);
        }

        @Override
        public void onEnterGameSuccess(JSONObject jsonObject) {
            // Closes the progress dialog that accountLoginServer opened.
            DialogManager.dismiss();
            // optString gives an empty string when a key is missing, so a response without
            // game_token still builds a URL, with an empty token.
            String uid = jsonObject.optString("uid");
            String game_token = jsonObject.optString("game_token");
            Log.d("ixnevio", "登录成功 uid=" + uid);

            // Built from the platform id, game id and the server id stored by accountLoginServer;
            // for example platform 3, game 7 and server 12 give
            // /index.php/p3/login/pid/3/gid/7/sid/12/o_system/android.
            mCurrentServerUrl = "/index.php/p" + mCurrPlatfrom + "/login/pid/" + mCurrPlatfrom + "/gid/" + gameId + "/sid/" + mCurrentServerId + "/o_system/android";
            // Adds the platform user id and openid from loginThree, an md5 signature from SignUtil
            // and the package name; only the token is URL-encoded, using the one-argument encode
            // with the platform default charset.
            String requestParams = domail_url + mCurrentServerUrl + "?platformuserid=" + mPlatformUserId + "&signinfo=" + SignUtil.getSignInfo(baseMainActivity, "md5") + "&packagename=" + baseMainActivity.getPackageName() + "&token=" + URLEncoder.encode(game_token) + "&userid=" + openid;
            Log.d("ixnevio", domail_url + mCurrentServerUrl);
            LoginServer(requestParams);
            // Reports the device ids together with the fixed channel "475" and the server id just
            // entered.
            sendIxnevioDeviceId(ixnevio_deviceid, deviceId, "475", "0", mCurrentServerId);

        }

        @Override
        public void onEnterGameFail(int code, String msg, JSONObject jsonObject) {
            Log.d("ixnevio", "进入游戏失败: " + msg + ", code: " + code);
            // The dialog from accountLoginServer is closed on failure too, so the game is not left
            // behind a progress screen.
            DialogManager.dismiss();
            sendMessageToUnityPlayer("auth_failed",msg);
        }

        @Override
        public void onLoginSuccess(JSONObject jsonObject) {
            Log.d("ixnevio", "登录成功 jsonObject=" + jsonObject.toString());
            // SDK login yields only an SDK uid; loginThree exchanges it over HTTP for the platform
            // user id, server list URL and open id that later steps read.
            loginThree(jsonObject.optString("uid"));
        }

        @Override
        public void onLoginFailed(int code, String msg, JSONObject jsonObject) {
            Log.d("ixnevio", "登录失败: " + msg + ", code: " + code);
            sendMessageToUnityPlayer("login_failed",msg);
        }

        @Override
        public void onLogoutSuccess() {
            Log.d("ixnevio", "退出登录成功");
            // The game layer is told through auth_logout; no stored state such as mPlatformUserId
            // or openid is cleared here.
            sendMessageToUnityPlayer("auth_logout","");
        }

        @Override
        public void onLogoutFailed(int code, String msg) {
            Log.d("ixnevio", "退出登录失败");
        }

        @Override
        public void onPaySuccess(String paidData, JSONObject jsonObject) {
            // This local SDKParams shadows the params field, so the stored init settings stay
            // untouched.
            SDKParams params = new SDKParams();
            // 提交支付事件
            params.put("userid", mPlatformUserId);
            // Ties the pay event to the user and server ids stored during login and server entry.
            params.put("serverid", mCurrentServerId);
            params.put("paydata", paidData);
            EjoySDKAPI.instance().sdkCommitEvent("game.pay", params);
            Log.d("ixnevio", "支付成功: " + paidData);
            sendMessageToUnityPlayer("pay_success","");

        }

        @Override
        public void onPayFail(int code, String msg, String orderNo, JSONObject jsonObject) {
            Log.d("ixnevio", "支付失败，orderId: " + orderNo + ", code: " + code + ", msg:"
                    + msg + ", ext: " + jsonObject);
            // Only the event name goes to the game layer; the code and message are only logged.
            sendMessageToUnityPlayer("pay_failed","");

        }

        @Override
        public void onExitSuccess() {
            Log.d("ixnevio", "退出成功");
            // Ends the process as soon as the SDK reports exit success, without finishing the
            // activity first.
            System.exit(0);

        }

        @Override
        public void onExitFail(int code, String msg) {
            Log.d("ixnevio", "退出失败，code: " + code + ", msg:"
                    + msg);
        }

        @Override
        public void onQueueUpdate(String text, int position) {
            // Queue updates are only logged; the game layer is not told its position.
            Log.d("ixnevio", "onQueueUpdate，code: " + position + ", msg:"
                    + text);
        }
    };

    /**
     * Each lifecycle override below calls super first and then passes the same event to the SDK,
     * keeping it in step with the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EjoySDK.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        EjoySDK.getInstance().onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EjoySDK.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EjoySDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EjoySDK.getInstance().onPause(this);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        EjoySDK.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        EjoySDK.getInstance().onSaveInstanceState(this, outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Default back handling in super runs first; the SDK receives the launching intent rather
        // than the activity.
        EjoySDK.getInstance().onBackPress(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        EjoySDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EjoySDK.getInstance().onDestroy(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EjoySDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void checkLoginStatus() {
        // Always reports auth_status as false; the SDK session is not queried, so the game layer
        // starts from the logged-out path.
        sendMessageToUnityPlayer("auth_status", Boolean.valueOf(false).toString());
    }

    private void loginThree(String uid) {
        ApplicationInfo info = null;
        try {
            info = baseMainActivity.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The base URL comes from the LOGIN_THREE meta-data entry of the application.
        String loginThreeUrl = info.metaData.getString("LOGIN_THREE");
        try {
            // UTF-8 encoding stops a uid with reserved characters from breaking the query; if
            // encoding throws, the raw uid is used.
            uid = URLEncoder.encode(uid, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        loginThreeUrl = loginThreeUrl + "?userid=" + uid;
        Log.d("ixnevio", "loginThreeUrl:" + loginThreeUrl);
        // Posted to the UI thread, so the dialog can be shown whichever thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogManager.showProgress(baseMainActivity, "加載用戶信息...",
                        true,
                        false);
            }
        });
        // The HTTP response arrives in callBack, and closing the dialog is posted back to the UI
        // thread.
        new HttpConnect().get(loginThreeUrl, new CallBack() {
            @Override
            public void callBack(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.dismiss();
                    }
                });
                Log.d("ixnevio", response);
                try {
                    // All four keys are read with getString, so any missing key throws into the
                    // catch and is reported as login_failed.
                    JSONObject obj = new JSONObject(response);
                    mPlatformUserId = obj.getString("userid");
                    mServerListUrl = obj.getString("serverlisturl");
                    mUserinfoUrl = obj.getString("userinfourl");
                    openid = obj.getString("open_id");
                    // A blank userid or serverlisturl also counts as failure; for example a userid
                    // of " " trims to empty. A blank userinfourl or open_id is still accepted.
                    if ("".equals(mPlatformUserId.trim()) || "".equals(mServerListUrl.trim())) {
                        sendMessageToUnityPlayer("login_failed","");
                        return;
                    }
                    sendMessageToUnityPlayer("login_success", "");
                    // Sent only after a login that passed every check above.
                    hideBottomUIHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    sendMessageToUnityPlayer("login_failed","");
                }
            }
        });
    }

    @Override
    protected void accountLogin(String user) {
        // The user argument is not used; the result returns through onLoginSuccess or
        // onLoginFailed.
        System.out.println("accountLogin...");
        EjoySDKAPI.instance().sdkLogin();
    }

    protected void accountLoginServer(String serverId) {
        Log.d("ixnevio", "serverId:" + serverId);
        // The dialog stays up until onEnterGameSuccess or onEnterGameFail closes it.
        DialogManager.showProgress(this, "正在进入....",
                true,
                false);
        // Stored before sdkEnterGame so the success callback can build the login path with this
        // id; pay orders and player info read it too.
        mCurrentServerId = serverId;
        SDKParams params = new SDKParams();
        params.put("login_server", serverId);
        EjoySDKAPI.instance().sdkEnterGame(params);
    }

    @Override
    protected void showSocial() {
    }

    @Override
    protected void quickLogin(String user) {
        // Quick login goes through the same SDK login as accountLogin.
        accountLogin(user);
    }

    @Override
    protected void loginChange() {
        System.out.println("loginChange...");
        // The result returns through onLogoutSuccess or onLogoutFailed.
        EjoySDKAPI.instance().sdkLogout();
    }

    public void OpenChannelUserCenter() {
        System.out.println("OpenChannelUserCenter");
        EjoySDKAPI.instance().sdkShowUserCenter();
    }

    /* ===========================
           * 商品充值表达
		 =============================*/
    @Override
    protected void buyCommodityById(String commodityId) {
        Log.d("ixnevio", "mProductList = " + mProductList);
        // mProductList is filled elsewhere; without it no product can be looked up, so the user is
        // asked to fetch the list first.
        if (mProductList == null) {
            Toast.makeText(baseMainActivity, "没有商品列表信息,请先获取商品列表", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Log.d("ixnevio", "111");
            // Finds the entry whose id matches; name, amount and rate are read with getString, so
            // a missing key throws into the outer catch and no payment starts.
            JSONObject productJSON = getJSONObjectByJSONArray("id", commodityId, mProductList);
            Log.d("ixnevio", "productJSON = " + productJSON.toString());
            String name = productJSON.getString("name");
            String amount = productJSON.getString("amount");
            String rate = productJSON.getString("rate");
            // recharge is optional: when it is absent, getString throws and the inner catch lets
            // the purchase continue; when present, any value other than "0" blocks it.
            String recharge = "0";
            try {
                recharge = productJSON.getString("recharge");
                if (!"0".equals(recharge)) {
                    Toast.makeText(baseMainActivity, "该档位不能充值，麻烦联系客服！", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ex) {
                System.out.println("not found " + commodityId + " recharge");
            }
            String channel = "475";
            // Five pipe-separated fields: server, product, user, channel and time in milliseconds;
            // for example server 12, product 60 and user 9001 give 12|60|9001|475|<ms>.
            String order = mCurrentServerId + "|" + commodityId + "|" + mPlatformUserId + "|" + channel + "|" + System.currentTimeMillis();


            Log.d("ixnevio", "name =" + name);
            Log.d("ixnevio", "amount =" + amount);
            Log.d("ixnevio", "rate =" + rate);
            Log.d("ixnevio", "order =" + order);
            Log.d("ixnevio", "order.len =" + order.length());
            // The order reaches the game layer before the SDK pay call, so the game has it even if
            // payment fails later.
            sendMessageToUnityPlayer("get_change_order", order);
            SDKParams params = new SDKParams();
            SDKParams ext = new SDKParams();
            // The order string goes to the SDK as attach_params inside ext, so it accompanies the
            // payment.
            ext.put("attach_params", order);
            // The count is fixed at 1 and the vendor at OFFICIALPAY; the result comes back through
            // onPaySuccess or onPayFail.
            params.put("count", 1).put("product_id", commodityId).put("ext", ext).put("pay_vendor", "OFFICIALPAY");
            EjoySDKAPI.instance().sdkPay(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows buyCommodityById but reads mProductList_pro and adds level as a sixth field, for
     * example 12|60|9001|475|30|<ms>.
     */
    protected void buyCommodityById_pro(String commodityId, String level) {
        if (mProductList_pro == null) {
            Toast.makeText(baseMainActivity, "没有商品列表信息,请先获取商品列表", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject productJSON = getJSONObjectByJSONArray("id", commodityId, mProductList_pro);
            String name = productJSON.getString("name");
            String amount = productJSON.getString("amount");
            String rate = productJSON.getString("rate");
            String recharge = "0";
            try {
                recharge = productJSON.getString("recharge");
                if (!"0".equals(recharge)) {
                    Toast.makeText(baseMainActivity, "该档位不能充值，麻烦联系客服！", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ex) {
                System.out.println("not found " + commodityId + " recharge");
            }
            String channel = "475";
            String order = mCurrentServerId + "|" + commodityId + "|" + mPlatformUserId + "|" + channel + "|" + level + "|" + System.currentTimeMillis();
            sendMessageToUnityPlayer("get_change_order", order);

            Log.d("ixnevio", "name =" + name);
            Log.d("ixnevio", "amount =" + amount);
            Log.d("ixnevio", "rate =" + rate);
            Log.d("ixnevio", "order =" + order);
            Log.d("ixnevio", "order.len =" + order.length());
            sendMessageToUnityPlayer("get_change_order", order);

            SDKParams params = new SDKParams();
            SDKParams ext = new SDKParams();
            ext.put("attach_params", order);
            params.put("count", 1).put("product_id", commodityId).put("ext", ext).put("pay_vendor", "OFFICIALPAY");
            EjoySDKAPI.instance().sdkPay(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void ykEnterGame() {

    }

    protected void exitPlatform() {
        // The result arrives at onExitSuccess, which ends the process, or at onExitFail.
        EjoySDKAPI.instance().sdkExit();
    }

    public void showExitGame() {
        // Only asks the game layer to show its exit prompt; the SDK is not involved.
        sendMessageToUnityPlayer("show_exit","");
    }

    public void openCustomerService() {
        System.out.println("openCustomerService");
        EjoySDKAPI.instance().sdkShowCustomService();
    }

    /**
     * This method and the two after it only write their arguments to the log.
     */
    public void completeXinshou(String roleName, String roleID,
                                String roleLevel, String roleBalance) {
        Log.d("ixnevio", "completeXinshou:roleId:" + roleID + "：roleName："
                + roleName + "：serverId：" + roleLevel + "：serverName："
                + roleBalance);
    }

    public void completeGuanKa(String roleName, String roleID,
                               String roleLevel, String roleBalance, String serverId) {
        Log.d("ixnevio", "completeXinshou:roleId:" + roleID + "：roleName："
                + roleName + "：serverId：" + roleLevel + "：serverName："
                + roleBalance + " :name" + serverId);
    }

    public void unlockAchievement(String kcode, String roleID,
                                  String roleLevel, String roleBalance, String serverId) {
        Log.d("ixnevio", "unlockAchievement:roleId:" + roleID + "：roleName："
                + kcode + "：serverId：" + roleLevel + "：serverName："
                + roleBalance + " :name" + serverId);
    }

    // 进入游戏角色信息
    protected void ykEnterGame(String roleId, String roleName,
                               String roleLevel, String zoneId, String zoneName,
                               String extra) {
        Log.d("ixnevio", "enterGame:roleId:" + roleId + "：roleName："
                + roleName + "：roleLevel：" + roleLevel + "：zoneId："
                + zoneId + "：zoneName：" + zoneName + "：extra：" + extra);

        SDKParams params = new SDKParams();
        // Player info uses the stored mCurrentServerId rather than zoneId, so it matches the
        // server entered through accountLoginServer.
        params.put("player_id", roleId).put("player_name", roleName).put("server_id", mCurrentServerId);
        EjoySDKAPI.instance().sdkSetPlayerInfo(params);
    }

    protected void ykLevelUp(String ykGameRoleLevel) {
        Log.d("ixnevio", "levelup:" + ykGameRoleLevel);
    }

    /**
     * Role creation is only logged; the SDK is not told.
     */
    protected void ykCreateRole(String roleId, String roleName, String roleLevel,
                                String zoneId, String zoneName, String extra) {
        Log.d("ixnevio", "createRole:roleId:" + roleId + "：roleName："
                + roleName + "：roleLevel：" + roleLevel + "：zoneId："
                + zoneId + "：zoneName：" + zoneName + "：extra：" + extra);
    }

    public void mShareFB(String appId, String picPath) {
        // Only sets isSharecmp; after the first call, this method and mShare both return at once,
        // because the flag is not reset in this class.
        if (isSharecmp) {
            return;
        }
        isSharecmp = true;
    }

    public void mShare(String title, String content, int shareType, String picPath) {
        if (isSharecmp) {
            return;
        }
        isSharecmp = true;
        Log.d("ixnevio", "mUserinfoUrl = " + mUserinfoUrl);

        // The inherited serverlistToDynamicUrl result is only logged here.
        String dynamicUrl = serverlistToDynamicUrl(mUserinfoUrl, "SelectUserinfo", "sendImage");
        Log.d("ixnevio", " share url= " + dynamicUrl);
        Log.d("ixnevio", title);
        Log.d("ixnevio", content);
        Log.d("ixnevio", "" + shareType);
        Log.d("ixnevio", " picpath= " + picPath);
        File shareFile = new File(picPath);
        // A missing file ends the call, but isSharecmp stays set.
        if (!shareFile.exists()) {
            Log.d("ixnevio", "shareFile  不存在");
            return;
        }

        // The leading slash is added only after the existence check, so that check used the path
        // as given.
        if (!picPath.startsWith("/")) {
            picPath = "/" + picPath;
        }
        Log.d("ixnevio", "最终picpath路径 = " + picPath);
        //将图片复制到安卓私有目录上
        String shareFilePath = getFilesDir().getAbsolutePath() + "/zhidian/share.png";
        Log.d("ixnevio", "sharepic  要分享图片要保存的本地路径及名字 = " + shareFilePath);
        // Writes a JPEG of exactly 800x480 at quality 50; the .png name does not change the
        // format.
        transImage(picPath, shareFilePath, 800, 480, 50);
        Log.d("ixnevio", dynamicUrl);
        Log.d("ixnevio", shareFilePath);

    }

    /**
     * Stretches the image to width by height with separate factors, so the aspect ratio is not
     * kept, and saves it as JPEG; errors are only printed.
     */
    public void transImage(String fromFile, String toFile, int width, int height, int quality) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(fromFile);
            // Not a picture: there is nothing to scale.
            if (bitmap == null) {
                return;
            }
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // 缩放图片的尺寸
            float scaleWidth = (float) width / bitmapWidth;
            float scaleHeight = (float) height / bitmapHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 产生缩放后的Bitmap对象
            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            // save file
            File myCaptureFile = new File(toFile);
            // An existing target is replaced; createNewFile needs the parent directory to exist,
            // otherwise the IOException ends in the catch.
            if (myCaptureFile.exists()) {
                myCaptureFile.delete();
            }
            myCaptureFile.createNewFile();

            // try-with-resources closes the stream even if compress fails.
            try (FileOutputStream out = new FileOutputStream(myCaptureFile)) {
                if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    out.flush();
                }
            }
            // Both bitmaps are recycled to free pixel memory; createBitmap can return the source
            // itself, which the isRecycled checks cover.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!resizeBitmap.isRecycled()) {
                resizeBitmap.recycle();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void ykGameRoleInfo(String gameRoleId, String gameRoleName, String gameGoleLevel,
                               String gameZoneId, String gameZoneName, String gameExtra) {
        // Stores the role fields and reports the role with the user and server ids from login and
        // server entry.
        this.gameGoleLevel = gameGoleLevel;
        this.gameRoleId = gameRoleId;
        this.gameRoleName = gameRoleName;
        this.gameZoneId = gameZoneId;
        this.gameZoneName = gameZoneName;
        this.gameExtra = gameExtra;
        sendRoleinfo(mPlatformUserId, mCurrentServerId, this.gameRoleName, this.gameGoleLevel, this.gameExtra);
        Log.d("ixnevio", "gameGoleLevel:" + this.gameGoleLevel + " gameRoleId:" + this.gameRoleId +
                " gameRoleName:" + this.gameRoleName + " gameZoneId:" + this.gameZoneId +
                " gameZoneName:" + this.gameZoneName + " gameExtra:" + this.gameExtra);
    }


    public void ykPayGameRoleInfo(String gameMoney, String gameVip, String gameExtraPay) {
        // Only stores and logs; nothing is sent from here.
        this.gameMoney = gameMoney;
        this.gameVip = gameVip;
        this.gameExtraPay = gameExtraPay;
        Log.d("ixnevio", "gameMoney:" + this.gameMoney + " gameVip:" + this.gameVip
                + " gameExtraPay:" + this.gameExtraPay);
    }

    public void cleanCache() {

        DialogManager.showProgress(baseMainActivity, "清理中....",
                true,
                false);
        // Deletes the whole files directory of the app, including the share image folder that
        // mShare writes.
        final String mPath = getFilesDir().getAbsolutePath();
        FileOperationUtil.deleteDirectory(mPath, new FileOperationUtil.DeleteCallback() {
            @Override
            public void finish(final boolean isSuccess) {
                DialogManager.dismiss();
                baseMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isSuccess) {
                            Toast.makeText(baseMainActivity, "清理 " + mPath + "失敗，請重新處理", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(baseMainActivity, "清理成功. 請重啟遊戲.", Toast.LENGTH_LONG).show();
                            // The activity finishes only after a successful delete; on failure it
                            // stays open so the user can retry.
                            baseMainActivity.finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives notch details and always answers with a notchScreenInfo message that holds a JSON
     * object.
     */
    private final INotchScreen.NotchScreenDetailInfoCallback mNotchScreenCallback = new INotchScreen.NotchScreenDetailInfoCallback() {

        @Override
        public void onDetailResult(final INotchScreen.NotchScreenInfo notchScreenInfo, int notchWidth, int notchHeight, String notchLocation) {
            Log.i("ixnevio", "Is this screen notch? " + notchScreenInfo.hasNotch);
            JSONObject info = new JSONObject();
            // With a notch, the JSON carries width, height and location; the width key is spelled
            // notchWight, so readers must use that spelling.
            if (notchScreenInfo.hasNotch) {
                try {
                    info.put("hasNotchScreen", "true");
                    info.put("notchWight",notchWidth);
                    info.put("notchHeight",notchHeight);
                    info.put("notchLocation",notchLocation);
                    // The device model is URL-encoded so that spaces and symbols survive in the
                    // string.
                    info.put("name", URLEncoder.encode(Build.MODEL));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendMessageToUnityPlayer("notchScreenInfo", info.toString());
                System.out.println("hasNotchScreen():" + "true");
            } else {
                // Without a notch, notchHeight carries the status bar height instead; for example
                // a 72 px bar gives {"hasNotchScreen":"false","notchHeight":72,...}.
                try {
                    info.put("hasNotchScreen", "false");
                    info.put("notchHeight",getStatusBarHeight(baseMainActivity));
                    info.put("name", URLEncoder.encode(Build.MODEL));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendMessageToUnityPlayer("notchScreenInfo", info.toString());
            }
        }
    };
    /**
     * Set by the first mShare or mShareFB call and makes every later share call return at once.
     */
    boolean isSharecmp = false;

    public void ykOpenNotchScreen() {
        System.out.println("ykOpenNotchScreen");
        // Drawing into the notch area is turned on before the details are requested; the results
        // come back to mNotchScreenCallback.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchDetailInfo(this, mNotchScreenCallback);
    }
    /**
     * Looks up the system status_bar_height dimension by name and returns 0 when that resource
     * does not exist.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
