/*
 * Public facade a game calls to drive the SDK. Loading the class loads a native library, and after
 * initialization nearly every call is forwarded to a proxy channel. sdkInit is a guarded state
 * machine (IDLE, INIT_ING, INIT_SUCC). It starts the runtime, then on the UI handler has the
 * resource manager module check resources, restarting the runtime if they changed. Finally it
 * initializes the Game service with a listener that maps service events to SDKCallbackHandler
 * calls. Until mProxy is set, invoke returns false and syncInvoke returns null, so the wrapper
 * methods do nothing. Every failure stage resets the state to IDLE so sdkInit can be retried.
 */
package com.torbenix.ejoysdk.export;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.EjoysdkInit;
import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.export.services.Game;
import com.torbenix.ejoysdk.export.services.Service;
import com.torbenix.ejoysdk.export.services.User;
import com.torbenix.ejoysdk.lua.channel.utils.JsonUtil;
import com.torbenix.ejoysdk.lua.export.ISDK;
import com.torbenix.ejoysdk.utils.ReflectionUtil;
import com.torbenix.ejoysdk.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EjoySDKAPI implements ISDK {
    private static final String TAG = "EjoySDKAPI";

    static {
        // Runs once when the class is first initialized, before any instance exists. If the
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("ejoysdk_bundle_vm");
    }

    /**
     * Holder idiom: the JVM creates the singleton lazily and thread-safely the first time
     * instance() touches this nested class.
     */
    private static final class InstanceHolder {
        private static final EjoySDKAPI instance = new EjoySDKAPI();
    }

    public static final EjoySDKAPI instance() {
        return InstanceHolder.instance;
    }

    private EjoySDKAPI() { }

    /**
     * Assigned in the runtime init success callback. invoke and syncInvoke forward to it and fall
     * back to false or null while it is null.
     */
    private ISDK mProxy;

    /**
     * Prefix shared by most module paths passed to invoke below, such as "native.core.login". The
     * resource manager and WebView paths do not use it.
     */
    public static final String MODULE_EJOYSDK = "native.";

    private enum State {
        IDLE,
        INIT_ING,
        INIT_SUCC,
    }

    /**
     * Changed inside the synchronized sdkInit and also from the asynchronous init callbacks, which
     * run outside that lock.
     */
    private State mInitState = State.IDLE;

    public synchronized <T extends Service> T getService(Class<T> clazz) {
        // The lookup passes this facade to ServiceManager together with the requested class.
        return ServiceManager.instance().getService(clazz, this);
    }

    public synchronized void sdkInit(final Activity ctx, final SDKParams params, final SDKCallbackHandler callbackHandler) {
        // IDLE starts initialization. INIT_ING ignores the repeat call without calling back.
        // INIT_SUCC reports success again at once.
        switch (mInitState){
            case IDLE:
                mInitState = State.INIT_ING;
                Log.w(TAG, "开始初始化.");
                // Initialization is asynchronous. The state stays INIT_ING until luaInit's
                // InitCallback or one of the failure branches changes it.
                EjoySDK.getInstance().initWithJS(ctx, null, null, false, new EjoysdkInit.InitListener() {
                    @Override
                    public void onSuccess() {
                        // The proxy must be set before checkLuaRes, because checkLuaRes reaches
                        // the resource manager through invoke, which returns false while mProxy is
                        // null.
                        mProxy = EjoySDK.getInstance().getLuaChannel();
                        // Posted with zero delay, so the resource check runs on the UI handler's
                        // thread after this callback returns.
                        UIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkLuaRes(params, new SdkCallback() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        luaInit(params, callbackHandler);
                                    }

                                    @Override
                                    public void onFail(int code, String message) {
                                        // Resetting to IDLE lets the next sdkInit start over
                                        // instead of being ignored as still initializing.
                                        mInitState = State.IDLE;
                                        callbackHandler.onInitFailed(code, message);
                                    }

                                    @Override
                                    public void onResp(Object data) {

                                    }
                                });
                            }
                        }, 0);

                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // The runtime failed to start; the state goes back to IDLE so the call can
                        // be retried.
                        mInitState = State.IDLE;
                        callbackHandler.onInitFailed(code, message);
                    }
                });
                break;
            case INIT_ING:
                Log.w(TAG, "sdkInit is initing.");
                break;
            case INIT_SUCC:
                Log.w(TAG, "sdkInit has already init.");
                // A repeat call after success just gets onInitSuccess again, without touching the
                // runtime.
                callbackHandler.onInitSuccess();
                break;
            default:
                Log.e(TAG, "初始化异常，mInitState="+mInitState);
                callbackHandler.onInitFailed(-1, "初始化内部状态错误");
                break;

        }
    }

    public void sdkLogin() {
        // The no-argument form sends an empty params map.
        sdkLogin(new SDKParams());
    }

    public void sdkLogin(final SDKParams params) {
        // The boolean from invoke is discarded, so a call made before init succeeds does nothing
        // and gives no signal.
        invoke("native.core.login", "login", params);
    }

    public void sdkEnterGame(final SDKParams params) {
        invoke("native.core.login", "enter_game", params);
    }

    public void sdkSetPlayerInfo(final SDKParams params) {
        invoke("native.core.login", "set_player_info", params);
    }

    public void sdkPay(SDKParams params) {
        invoke("native.core.pay", "pay", params);
    }

    public void sdkLogout() {
        // Logout goes through the User service rather than invoke, so it depends on getService
        // instead of mProxy.
        getService(User.class).logout(false);
    }

    public void sdkExit() {
        // With no trailing arguments the varargs array is empty, not null.
        invoke("native.core.init", "exit");
    }

    public void sdkShowCustomService() {
        invoke("native.core.login", "open_custom_service");
    }

    public void sdkShowUserCenter() {
        // A lone null argument becomes the varargs array itself, so the proxy receives data ==
        // null. sdkShowCustomService sends an empty array instead.
        invoke("native.core.login", "open_user_center", null);
    }

    public void sdkShowAgreement(){
        invoke("native.core.login", "show_agreement", null);
    }

    public void sdkShare(final String name, final SDKParams data, SdkCallback callback) {
        // An empty platform name fails with -99 without invoking anything. With a null callback
        // the call is simply a no-op.
        if (TextUtils.isEmpty(name)) {
            if (callback != null)
                callback.onFail(-99, "分享平台为空");
        } else {
            invoke("native.modules.share", "share", name, data, callback);
        }
    }

    public void sdkCommitEvent(final String name, final SDKParams data){
        // Events without a name are dropped silently.
        if (TextUtils.isEmpty(name)){
            return;
        }
        invoke("native.modules.logbus", "commit_event", name, data);
    }

    public void sdkCommitEvent(final String name, final SDKParams criData, final SDKParams normData) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Sends both maps, in this order, after the name.
        invoke("native.modules.logbus", "commit_event", name, criData, normData);
    }

    public void getAgeMark(HashMap opts, SdkCallback callback) {
        invoke("native.modules.age_mark", "get_age_mark", opts, callback);
    }

    public void openAgeMarkPage(SdkCallback callback) {
        invoke("native.modules.age_mark", "open_age_mark_page", callback);
    }

    @Deprecated
    public void downloadFile(String assertId, HashMap opts, SdkCallback callback) {
        // This writes into the caller's map, so the added key stays in opts after the call.
        opts.put("isNativeCall", true);

        // The callback is wrapped so that file bytes can be added to a successful result before
        // the caller sees it.
        invoke("native.utils.file", "download_file", assertId, opts, new SdkCallback() {
            @Override
            public void onSuccess(Object data) {
                // A Boolean under loadBinData decides whether the file bytes are attached to the
                // result; a missing one reads as false.
                boolean loadBinData = Boolean.TRUE.equals(opts.get("loadBinData"));
                //将文件二进制写入返回结果中
                if (loadBinData) {
                    if (data instanceof JSONArray) {
                        // When the result is an array, the code reads the data object of its first
                        // element. fileLocalPath is read there and fileData is stored there, so
                        // the bytes travel inside the same data passed to onSuccess.
                        JSONObject respJ = (JSONObject) ((JSONArray) data).opt(0);
                        respJ = (JSONObject) respJ.opt("data");
                        String localPath = respJ.optString("fileLocalPath");
                        File file = new File(localPath);
                        FileInputStream inStream = null;
                        try {
                            inStream = new FileInputStream(file);
                            byte[] buffer = new byte[inStream.available()];
                            inStream.read(buffer);

                            //写入data中
                            respJ.putOpt("fileData", buffer);
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (inStream != null) {
                                try {
                                    inStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Being in finally, onSuccess still runs if reading or putOpt throws;
                            // data then goes out without fileData.
                            callback.onSuccess(data);
                        }
                    } else {
                        callback.onSuccess(data);
                    }
                } else {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(int code, String error) {
                callback.onFail(code, error);
            }
        });
    }

    @Deprecated
    public void openWebview(HashMap opts, SdkCallback onCreate, SdkCallback onClose) {
        // A missing url becomes "" and missing injection or option entries become empty maps. A
        // value of another type throws ClassCastException.
        String url = (String) opts.get("url");
        url = (url == null) ? "" : url;

        HashMap injection = (HashMap) opts.get("injection");
        injection = (injection == null) ? new HashMap<>() : injection;

        HashMap option = (HashMap) opts.get("option");
        option = (option == null) ? new HashMap<>() : option;

        // The module is "ejoysdk" and the method is "WebView.open", unlike the native.-prefixed
        // paths elsewhere.
        invoke("ejoysdk", "WebView.open", url, injection, option, onCreate, onClose);
    }


    @Override
    public <T> T syncInvoke(String module, String method, Class<T> expectedResultType, Object... data) {
        // Returns null before initialization, which callers cannot tell apart from a null result.
        if (mProxy != null) {
            return mProxy.syncInvoke(module, method, expectedResultType, data);
        } else {
            return null;
        }
    }

    @Override
    public boolean invoke(String module, String method, Object... data) {
        if (mProxy != null) {
            return mProxy.invoke(module, method, data);
        } else {
            return false;
        }
    }

    /**
     * Void.class is passed as the expected type, and the result is discarded.
     */
    public void syncInvoke(String module, String method, Object... data) {
        syncInvoke(module, method, Void.class, data);
    }

    /**
     * If params cannot be converted to JSON, init still proceeds, with an empty JSON object.
     */
    private void luaInit(SDKParams params, SDKCallbackHandler callbackHandler) {
        JSONObject jParams;
        try {
            jParams = JsonUtil.mapToJson(params);
        } catch (JSONException e) {
            jParams = new JSONObject();
        }

        // The listener turns Game service events into handler calls. The InitCallback alone
        // decides the final init state.
        getService(Game.class).init(jParams, new Game.AccountListener() {
            @Override
            public void bindListener(String nick) {
            }

            @Override
            public void acquireListener(boolean success, String token, JSONObject ext) {
                if (success) {
                    // The login result starts from the User service's current user info, or an
                    // empty object. It adds token and, when present, ext under "body". A
                    // JSONException leaves whatever was already added.
                    JSONObject userinfo = EjoySDKAPI.instance().getService(User.class).getUserinfo();
                    if (userinfo == null) {
                        userinfo = new JSONObject();
                    }
                    try {
                        userinfo.put("token", token);
                        if (ext != null) {
                            userinfo.put("body", ext);
                        }
                    } catch (JSONException e) { }
                    callbackHandler.onLoginSuccess(userinfo);
                } else {
                    // Failures reported through this path use code -1 and pass ext through, which
                    // may be null.
                    callbackHandler.onLoginFailed(-1, "Acquired Failed", ext);
                }
            }

            @Override
            public void acquireFailListener(boolean success, int code, String msg) {
                JSONObject body = new JSONObject();
                callbackHandler.onLoginFailed(code, msg, body);
            }

            @Override
            public void authListener(boolean success, String gameToken, byte[] secret, String pid) {
                if (success) {
                    // Each of game_token, secret and pid is added in its own try, so a failure on
                    // one still lets the others and onEnterGameSuccess proceed. secret and pid are
                    // skipped when null.
                    JSONObject userinfo = EjoySDKAPI.instance().getService(User.class).getUserinfo();
                    if (userinfo == null) {
                        userinfo = new JSONObject();
                    }
                    try {
                        userinfo.put("game_token", gameToken);
                    } catch(Exception e) {

                    }
                    if (secret != null) {
                        try {
                            userinfo.put("secret", secret);
                        } catch(Exception e) {

                        }
                    }
                    if(pid != null){
                        try{
                            userinfo.put("pid", pid);
                        } catch(Exception e) {

                        }
                    }
                    callbackHandler.onEnterGameSuccess(userinfo);
                } else {
                    JSONObject body = new JSONObject();
                    // An unsuccessful auth without details reports -1 with an empty body.
                    callbackHandler.onEnterGameFail(-1, "Login Failed", body);
                }
            }

            @Override
            public void authFailListener(boolean success, int code, String msg, JSONObject ext) {
                callbackHandler.onEnterGameFail(code, msg, ext);
            }

            @Override
            public void queueListener(String msg, int queueNum) {
                if (callbackHandler != null) {
                    // Forwards only when ReflectionUtil.getDeclaredMethodRecursive finds
                    // onQueueUpdate(String, int) on the handler's class. A null result skips the
                    // call.
                    Method m = ReflectionUtil.getDeclaredMethodRecursive(
                        callbackHandler.getClass(),
                        "onQueueUpdate",
                        new Class[]{String.class, int.class}
                    );
                    if (m != null) {
                        callbackHandler.onQueueUpdate(msg, queueNum);
                    }
                }
            }

            @Override
            public void payListener(boolean success, String orderId, JSONObject ext) {
                if (success) {
                    callbackHandler.onPaySuccess(orderId, ext);
                } else {
                    // A failed payment without a specific code reports -1 and keeps the orderId.
                    callbackHandler.onPayFail(-1, "Pay Failed", orderId, ext);
                }
            }

            @Override
            public void payFailListener(boolean success, String orderId, int code, String msg, JSONObject ext) {
                callbackHandler.onPayFail(code, msg, orderId, ext);
            }

            @Override
            public void logoutListener() {
                callbackHandler.onLogoutSuccess();
            }

            @Override
            public void exitListener(boolean success) {
                if (success) {
                    callbackHandler.onExitSuccess();
                } else {
                    callbackHandler.onExitFail(-1, "Exit SDK Failed");
                }
            }

            @Override
            public void appVersionUpdateAlertListener(JSONObject map) {}
        }, new Game.InitCallback() {
            @Override
            public void onResult(boolean successful) {
                // This is the only place that sets INIT_SUCC. A false result resets to IDLE with
                // code -1.
                if (successful) {
                    mInitState = State.INIT_SUCC;
                    callbackHandler.onInitSuccess();
                } else {
                    mInitState = State.IDLE;
                    callbackHandler.onInitFailed(-1, "Init Failed");
                }
            }
        });
    }

    private void checkLuaRes(final SDKParams data, final SdkCallback callback) {
        // The resource manager's init gets the same params as the Game service init. Its JSON
        // result carries the res_updated flag.
        invoke("res.ejoysdk_res_manager", "init", data, new SdkCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject arg) {
                // A missing res_updated key reads as false, so the runtime is not restarted.
                final boolean resUpdated = arg.optBoolean("res_updated");
                Log.d(TAG, "checkLuaRes succ, begin init sdk, res updated:" + resUpdated);
                UIHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Close, init, then reload the loader, all before the callback, so luaInit
                        // runs against the reloaded runtime.
                        if (resUpdated) {
                            Log.d(TAG, "res updated, now restart lua");
                            EjoySDK.getInstance().luaClose();
                            EjoySDK.getInstance().luaInit(0, false);
                            EjoySDK.getInstance().initLuaLoader(null, true);
                        }
                        if (callback != null) {
                            callback.onSuccess(arg);
                        }
                    }
                }, 0);
            }

            @Override
            public void onFail(int error, String msg) {
                Log.d(TAG, "checkLuaRes failed, code:" + error + ", msg:" + msg);
                if (callback != null) {
                    callback.onFail(error, msg);
                }

            }
        });
    }
}
