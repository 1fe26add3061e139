/*
 * Dispatches requests from Lua by a call-type string to the SDK's feature classes and carries
 * results and events back through EjoySDK.onLuaCallback. sync_call runs on the calling thread and
 * returns its result as a string. async_call and the types that invoke does not handle itself are
 * posted to the UI thread. async_call passes a callback id through, so a later ASYNC_CALL event
 * can be matched to its request. Lua reads queued callbacks through tick. UniSDK event type
 * strings are turned into numeric ids by a map that init builds, so init must run before
 * onUnisdkEvent.
 */
package com.torbenix.ejoysdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torbenix.ejoysdk.apmhelper.EjoyDeviceInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.badge.BadgeManager;
import com.torbenix.ejoysdk.broadcast.BroadcastManager;
import com.torbenix.ejoysdk.browser.channel.WebViewChannel;
import com.torbenix.ejoysdk.browser.floater.FloatBrowserOpener;
import com.torbenix.ejoysdk.ejoylog.EjoyLog;
import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.ejoysdk.grant.GrantDelegateV2;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.torbenix.ejoysdk.push.LocalNotificationManager;
import com.torbenix.ejoysdk.res.EjoyRes;
import com.torbenix.ejoysdk.scan.base.ScanQrCode;
import com.torbenix.ejoysdk.share.SystemShare;
import com.torbenix.ejoysdk.utils.AudioMuteManager;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.GpuUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.QRCodeUtil;
import com.torbenix.ejoysdk.utils.SimulatorUtil;
import com.torbenix.ta.audid.utils.FileUtils;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.SDKProxyInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static methods are the entry points from Lua and need no instance. The instance side
 * overrides the Call hooks and holds the two pieces of state used in those hooks: the optional JS
 * handler and the UniSDK event map.
 */
public class LuaCall extends Call {

    private static final String TAG="LuaCall";
    /**
     * getSDKVersionName checks this name before the SDKProxy adapter lookup. For this name it
     * reads the version by reflection, and no adapter is consulted.
     */
    private static final String SDK_NAME_UNITY_SDK="UNITYSDK";

    /**
     * This field is optional. When it is null, onLuaAdapterOutput only runs the superclass
     * handling. When it is set, the same text is also sent to JS.
     */
    JSHandler handler;

    // 发送给lua的事件名，整个jni和java一律定死"LUA_CALL_EVENT"这个
    private static final String LUA_EVENT = "LUA_CALL_EVENT";

    // EjoySDK层面的事件，和UNISDK无关，由EJOYSDK层面的代码主动触发。
    // 对应到lua的JSON字段值，是string或json object（text消息）
    private static final int EVENT_LUA_PLAIN_INVOKE = 1;

    // EjoySDK层面的事件，和UNISDK无关，由EJOYSDK层面的代码主动触发。
    // 对应到lua的JSON字段值，是base64的string或bytes字内容（二进制消息）
    private static final int EVENT_LUA_B64_INVOKE = 2;

    // 从UNISDK转过来的事件
    private static final String UNISDK_EVENT = "UNISDK_EVENT";

    /**
     * These numbers travel as the id argument of callbacks named UNISDK_EVENT. init maps the
     * lowercase type strings to them, so the values must stay in step with the Lua side.
     */
    private static final int UNISDK_EVENT_LOGIN = 1;
    private static final int UNISDK_EVENT_LOGOUT = 2;
    private static final int UNISDK_EVENT_PAY = 3;
    private static final int UNISDK_EVENT_EVENT = 4;
    private static final int UNISDK_EVENT_INIT = 5;
    private static final int UNISDK_EVENT_EXIT = 6;
    private static final int UNISDK_EVENT_SWITCH = 7;

    /**
     * This map is null until init runs and is replaced on every init call. It is read only by
     * onUnisdkEvent.
     */
    private Map<String, Integer> unisdkEvents;

    /** lua 发起异步调用
     * 所有异步的支持，都尽量放在这里
     * @param call_type 调用的类型
     * @param cbid 回调id
     * @param json json 字符串参数
     * @param chunk 二进制消息
     */
    public static void async_call(final String call_type, final int cbid, final String json, final byte[] chunk) {
        // params is declared final so the runnable below can capture it. The JSON is parsed on the
        // caller's thread, before anything is posted.
        final JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "async call json error " + json);
            // On malformed JSON the request is only logged, and this method sends nothing back for
            // cbid.
            return;
        }

        // Every handler below receives cbid, so a later result can be routed back.
        // onAsyncCallResponse sends an ASYNC_CALL event keyed by such an id.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // call_type must not be null, because a switch on a null String throws
                // NullPointerException. Here that would happen inside the runnable on the UI
                // thread.
                switch (call_type) {
                    case "MODAL_OPEN":
                        EjoyModal.open(cbid, params, chunk);
                        break;
                    case "TIMER_ONCE":
                        EjoyTimer.once(cbid, params, chunk);
                        break;
                    case "MEDIA_START_RECORD":
                        Log.d("MEDIA_START_RECORD", json);
                        EJoyMedia.startRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
                        break;
                    case "MEDIA_STOP_RECORD":
                        Log.d("MEDIA_STOP_RECORD", json);
                        EJoyMedia.stopRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
                        break;
                    case "MEDIA_START_PLAY":
                        Log.d("MEDIA_START_PLAY", json);
                        EJoyMedia.startPlay(cbid, params, chunk);
                        break;
                    case "MEDIA_STOP_PLAY":
                        Log.d("MEDIA_STOP_PLAY", json);
                        EJoyMedia.stopPlay(cbid, params, chunk);
                        break;
                    case "MEDIA_DELETE":
                        Log.d("MEDIA_DELETE", json);
                        EJoyMedia.delete(cbid, params, chunk);
                        break;
                    case "UNISDK_ASYNC_CALL":
                        Log.d("UNISDK_ASYNC_CALL", json);
                        // The channel and type fields are removed from params before the UniSDK
                        // adapter is called. See unisdkAsyncCall.
                        unisdkAsyncCall(cbid, params, chunk);
                        break;
                    case "HTTP_POST":
                        EjoyHttp.post(cbid, params, chunk);
                        break;
                    case "HTTP_STOP":
                        EjoyHttp.stop(cbid, params, chunk);
                        break;
                    case "HTTP_GET":
                        EjoyHttp.get(cbid, params, chunk);
                        break;
                    case "QRCODE_SCAN":
                        Log.d("QRCODE_SCAN", json);
                        // This case passes the context and cbid but not chunk.
                        ScanQrCode.getInstance().scan(EjoySDK.getInstance().getCtx(), cbid, params);
                        break;
                    case "GET_GOOGLE_ADVERTISING_ID":
                        // This is the callback form of the advertising id lookup. sync_call has a
                        // blocking form under the same type name.
                        EjoySysinfo.getGoogleAdvertisingIdAysnc(cbid);
                        break;
                    case "SYSINFO_MEMORY_V2":
                        EjoyDeviceInfo.getInstance().getMemoryInfo(cbid);
                        break;
                    case "SYSINFO_CPU_USAGE":
                        EjoyDeviceInfo.getInstance().getCpuData(cbid);
                        break;
                    case "SYSINFO_BATTERY_V2":
                        EjoySysinfo.getBatteryV2(cbid);
                        break;
                    case "SYSINFO_BATTERY_EXT":
                        EjoySysinfo.getBatteryExt(cbid, params);
                        break;
                    case "SHARE_TO_SYSTEM":
                        SystemShare.share(cbid, params, chunk);
                        break;
                    case "SHARE_TO_APP":
                        SystemShare.shareToApp(cbid, params, chunk);
                        break;
                    case "WEBVIEW_CAPTURE":
                        EjoyWebView.capture(cbid, params, chunk);
                        break;
                    case "SAVE_TO_ALBUM":
                        EjoyUtils.savePhotoToAlbum(cbid, params, chunk);
                        break;
                    case "RELASE_BUILTIN_RES":
                        EjoyUtils.releaseFromAssets(cbid, params, chunk);
                        break;
                    case "UNZIP":
                        EjoyUtils.unzip(cbid, params, chunk);
                        break;
                    case "APP_REVIEWS":
                        EjoyUtils.appReviews(cbid, params, chunk);
                        break;
                    case "GET_GPU_INFO":
                        GpuUtil.getGpuInfoWithCbid(cbid, params, chunk);
                        break;
                    case "ZIP_FILE":
                        EjoyUtils.zipFile(cbid, params, chunk);
                        break;
                    case "FLOATER":
                        FloatBrowserOpener.operate(cbid, params, chunk);
                        break;
                    case "HTTP_HEADERS":
                        EjoyHttp.getHeaders(cbid, params, chunk);
                        break;
                    case "HTTP_ADD_CERT":
                        EjoyHttp.addCert(cbid, params, chunk);
                        break;
                    case "DETECT_PERMISSION":
                        // There are three permission variants. DETECT_PERMISSION goes through
                        // GrantManager with the context. The two CHECK types go to separate
                        // delegate classes, and each is keyed by cbid.
                        GrantManager.checkPermission(EjoySDK.getInstance().getCtx(), cbid, params);
                        break;
                    case "CHECK_PERMISSION":
                        GrantDelegate.checkPermission(cbid, params);
                        break;
                    case "CHECK_PERMISSION_V2":
                        GrantDelegateV2.checkPermission(cbid, params);
                        break;
                    case "OPEN_LOG_WITH_CONFIG":
                        EjoyLog.openLogWithConfig(cbid, params, chunk);
                        break;
                    case "GET_CURRENT_LOG_FILE":
                        EjoyLog.getCurrnetLogFile(cbid, params, chunk);
                        break;
                    case "GET_LOG_FILES":
                        EjoyLog.getLogFiles(cbid, params, chunk);
                        break;
                    default:
                        // Unknown types are only logged, and no callback is produced for their
                        // cbid.
                        Log.d("ejoysdk", "async call type " + call_type + " not found");
                }
            }
        };

        // runOnUiThread runs the switch at once when the caller is already on the UI thread.
        // Otherwise it queues the work, and async_call returns before the work has run.
        EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
    }

    /**
     * These are feature flags that Lua reads through GET_SUPPORT_FUNCTIONS. Each key is set to
     * true, so a key that is absent reads as unsupported on the Lua side.
     */
    private static JSONObject getSupportFunctions() {
        JSONObject obj = new JSONObject();
        JsonUtil.pubObject(obj, "http_stop", true);
        JsonUtil.pubObject(obj, "make_dirs", true);
        JsonUtil.pubObject(obj, "http_download_range_v2", true);
        JsonUtil.pubObject(obj, "notification_permission", true);
        return obj;
    }

    /**
     * lua 游戏主线程中发起的同步调用
     * @param call_type 请求类型
     * @param json json 字符串参数
     * @param chunk 二进制内容
     * @return Lua的值
     */
    public static String sync_call(String call_type, String json, byte[] chunk){
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "sync call json error " + json);
            // A bad JSON string returns null, which is also what an unknown type returns, so Lua
            // cannot tell the two apart.
            return null;
        }

        // ret stays null for action-only types such as the monitor start and stop cases,
        // MODAL_CLOSE and UPATE_CUTOUT_INFO, so those return null to Lua.
        Object ret = null;
        switch (call_type) {
            case "FLOATER":
                ret = FloatBrowserOpener.operate(params, chunk);
                break;
            case "SYSINFO_DEVICE_ANDROID_ID":
                ret = EjoySysinfo.getDeviceWithAndroidId(params, chunk);
                break;
            case "SYSINFO_DEVICE_ID":
                ret = EjoySysinfo.deviceId();
                break;
            case "GET_UTDID":
                // toResultJson wraps a plain value so the caller always gets JSON object text. For
                // example, an id string s becomes {"value":s}.
                ret = toResultJson(EjoySysinfo.getUtdid());
                break;
            case "GET_OAID":
                ret = toResultJson(EjoySysinfo.getOAID());
                break;
            case "GET_UUID":
                ret = toResultJson(EjoySysinfo.getUuid());
                break;
            case "UNISDK_SYNC_CALL":
                Log.d("UNISDK_SYNC_CALL", json);
                ret = unisdkSyncCall(params, chunk);
                break;
            case "SYSINFO_BATTERY":
                ret = EjoySysinfo.getBattery();
                break;
            case "SYSINFO_LAUNCH_BATTERY":
                ret = EjoySDK.getInstance().launchBatteryInfo.convertJsonObj();
                break;
            case "SYSINFO_NETWORK_TYPE":
                ret = EjoySysinfo.getNetworkType();
                break;
            case "SYSINFO_NETWORK_TYPE_NAME":
                ret = EjoySysinfo.getNetworkTypeName();
                break;
            case "SYSINFO_NETWORK_CURRENT_STATE":
                EjoyNetworkInfo netinfo = EjoySDK.getInstance().getNetworkCurrentState();
                // When EjoySDK has no current network info, this returns 0 instead of a status
                // value.
                if (netinfo != null) {
                    ret = netinfo.getNetStatus().getValue();
                } else {
                    ret = 0;
                }
                break;
            case "SYSINFO_NETWORK_MONITOR_START":
                EjoySDK.getInstance().networkMonitorStart();
                break;
            case "SYSINFO_NETWORK_MONITOR_STOP":
                EjoySDK.getInstance().networkMonitorStop();
                break;
            case "SYSINFO_SCREEN":
                ret = EjoySysinfo.getScreen(params, chunk);
                break;
            case "SYSINFO_CPU_START_MONITOR":
                EjoyDeviceInfo.getInstance().startCpuMonitor();
                break;
            case "SYSINFO_CPU_STOP_MONITOR":
                EjoyDeviceInfo.getInstance().stopCpuMonitor();
                break;
            case "SYSINFO_CPU_MONITOR_ENABLE":
                ret = EjoyDeviceInfo.getInstance().getMonitorEnable();
                break;
            case "SYSINFO_MEMORY":
                ret = EjoySysinfo.getMemory(EjoySDK.getInstance().getCtx());
                break;
            case "SYSINFO_STORAGE":
                ret = EjoySysinfo.getStorage(EjoySDK.getInstance().getCtx());
                break;
            case "GET_STORAGE_INFO":
                ret = EjoySysinfo.getStorageInfo(EjoySDK.getInstance().getCtx());
                break;
            case "KILL_APP":
                // This kills the app's own process, found through its own pid.
                android.os.Process.killProcess(android.os.Process.myPid());
                return "";
            case "SYSINFO_OPENGL":
                ret = EjoySysinfo.getOpenGLInfo(params, chunk);
                break;
            case "SYSINFO_APP_NAME":
                ret = EjoySysinfo.getAppName();
                break;
            case "SYSINFO_APP_VERSION_CODE":
                ret = EjoySysinfo.getAppVersionCode();
                break;
            case "SYSINFO_APP_VERSION_NAME":
                ret = EjoySysinfo.getAppVersionName();
                break;
            case "SYSINFO_OS_VERSION":
                ret = EjoySysinfo.getOSVersion();
                break;
            case "SYSINFO_MODEL":
                ret = EjoySysinfo.getModel();
                break;
            case "SYSINFO_PACKAGE_NAME":
                ret = EjoySysinfo.getPackageName();
                break;
            case "SYSINFO_BRAND":
                ret = EjoySysinfo.getBrand();
                break;
            case "SYSINFO_STATIC_LIST":
                ret = EjoySysinfo.getDeviceStaticInfo();
                break;
            case "SYSINFO_WIFI_INFO":
                ret = EjoySysinfo.getWifiInfo();
                break;
            case "SYSINFO_MOBILE_INFO":
                ret = EjoySysinfo.getMobileInfo();
                break;
            case "SYSINFO_VPN_CONNECTED":
                ret = EjoySysinfo.isVPNConnected();
                break;
            case "GET_SDK_INFOS":
                ret = SDKProxy.getInstance().getSDKInfos();
                break;
            case "KEYSTORE_GET":
                ret = EjoyUtils.getKey(params, chunk);
                break;
            case "GET_MANIFEST_META_DATA":
                ret = EjoyUtils.getMetaData(params);
                break;
            case "WEBVIEW_IS_OPENED":
                ret = EjoyWebView.isOpened(params, chunk);
                break;
            case "UNISDK_GET_ABILITY":
                // The result always has the shape {"sdks":[...]}, or {} when the ability field is
                // missing.
                ret = unisdkAbility(params, chunk);
                break;
            case "MEDIA_RECORD_DIR":
                Log.d("MEDIA_RECORD_DIR", json);
                ret = EJoyMedia.get_record_dir();
                break;
            case "GET_GOOGLE_ADVERTISING_ID":
                ret = toResultJson(EjoySysinfo.getGoogleAdvertisingId());
                break;
            case "GET_CUTOUT_INFO":
                ret = toResultJson(EjoySysinfo.getCutoutInfo());
                break;
            case "GET_SDK_VERSION_NAME":
                // An absent or empty name yields {"value":""}. See getSDKVersionName for how the
                // other names resolve.
                ret = toResultJson(getSDKVersionName(params));
                break;

            // 推送相关的
            case "ADD_LOCAL_NOTIFICATION":
                ret = LocalNotificationManager.addLocalNotification(EjoySDK.getInstance().getCtx(), params);
                break;
            case "ADD_LOCAL_PROGRESS_NOTIFICATION":
                ret = LocalNotificationManager.showProgressBarNotification(EjoySDK.getInstance().getCtx(), params);
                break;
            case "UPDATE_LOCAL_PROGRESS_NOTIFICATION":
                ret = LocalNotificationManager.updateProgressBarNotification(EjoySDK.getInstance().getCtx(), params);
                break;
            case "GET_EXT_STG_DIR":
                Log.d("GET_EXT_STG_DIR", json);
                ret = EjoyUtils.get_ext_stg_dir(EjoySDK.getInstance().getCtx());
                break;
            case "GET_SYS_PATHS":
                Log.d("GET_SYS_PATHS", json);
                ret = EjoyUtils.get_sys_paths(EjoySDK.getInstance().getCtx());
                break;
            case "GET_DATA_DIR":
                ret = EjoyUtils.getDataPath(EjoySDK.getInstance().getCtx());
                break;
            case "HAS_PKG_INSTALLED":
                // optString returns an empty string when pkgName is absent, so the lookup still
                // runs, using "".
                String pkgName = params.optString("pkgName");
                ret = EjoySysinfo.hasPkgInstalled(EjoySDK.getInstance().getCtx(), pkgName);
                break;
            case "CAN_RESOLVE_ACTIVITY":
                ret = EjoySysinfo.canResolveActivity(EjoySDK.getInstance().getCtx(), params);
                break;
            case "SUPPORT_SAVE_TO_ALBUM":
            case "SUPPORT_COMPLIANCE_CHECK":
                // These return "{}", not null. A non-null empty object separates these types from
                // unknown ones.
                ret = new JSONObject();
                break;
            case "SUPPORT_APP_REVIEWS":
                ret = EjoyUtils.isSupportedAppReviews();
                break;
            case "FILE_DELETE":
                // path defaults to "". The case returns "{}" whatever the delete did, so Lua gets
                // no success flag.
                String delPath = params.optString("path", "");
                FileUtils.delete(delPath);
                ret = new JSONObject();
                break;
            case "SYSINFO_CAN_OPEN_URL":
                ret = EjoySysinfo.canOpenUrl(params);
                break;
            case "MODAL_CLOSE":
                EjoyModal.close();
                break;
            case "IS_SUPPORT_HANDLING_FILE_CACHE":
            case "IS_SUPPORT_HARDWARE_INFO":
                // Both types answer {"value":true} unconditionally.
                ret = toResultJson(true);
                break;
            case "OPEN_PERMISSION_SETTING": {
                ret = toResultJson(GrantManager.gotoPermissionSetting(EjoySDK.getInstance().getCtx()));
                break;
            }
            case "GET_REQUESTED_PERMISSIONS": {
                String[] permissions = EjoyUtils.getRequestedPermissions();
                // The requested permission names come back as a JSON array inside the value
                // wrapper, for example {"value":["p1","p2"]}.
                ret = toResultJson(new JSONArray(Arrays.asList(permissions)));
                break;
            }
            case "COPY_CLIPBOARD": {
                ret = EjoyUtils.copyToClipboard(params);
                break;
            }

            case  "GET_LUA_RES_LOCATION": {
                ret = EjoyRes.getLuaResLocation();
                break;
            }

            case "SYSINFO_LAUNCH_TIME":
                // This reads the launchTime field directly, and its toString becomes the returned
                // text.
                ret = EjoySDK.getInstance().launchTime;
                break;
            case "UPATE_CUTOUT_INFO":
                EjoySysinfo.setManualCutoutInfo(params);
                break;

            case "SYSINFO_AUDIO_MUTE_INFO":
                ret = AudioMuteManager.getInstance().getMuteInfo();
                break;

            case "START_LISTEN_AUDIO_MUTE_INFO":
                AudioMuteManager.getInstance().startListen();
                break;

            case "STOP_LISTEN_AUDIO_MUTE_INFO":
                AudioMuteManager.getInstance().stopListen();
                break;

            case "IS_AUDIO_MUTE_LISTEN_OPEN":
                ret = AudioMuteManager.getInstance().isListenOpen();
                break;
            case "FLUSH_LOG":
                EjoyLog.flush();
                break;
            case "SCROLL_LOG_FILE":
                EjoyLog.scrollFileName();
                break;
            case "GET_SUPPORT_FUNCTIONS": {
                ret = getSupportFunctions();
                break;
            }
            case "MAKE_DIRS": {
                ret = EjoyUtils.makeDir(params);
                break;
            }

            case "GET_FILE_MD5": {
                // A missing path gives "", so the md5 is computed on new File("").
                String path = params.optString("path");
                File file = new File(path);
                String md5 = FileUtil.md5(file);
                ret = toResultJson(md5);
            }
            // This break sits outside the block but still ends the GET_FILE_MD5 case.
            break;

            case "SET_SIMULATOR_FLAG": {
                SimulatorUtil.setSimulatorFlagByLua(params);
                break;
            }
            case "IS_SIMULATOR_BY_C_NATIVE": {
                ret = SimulatorUtil.isSimulatorByCNative();
                break;
            }

            case "IS_EJOYSDK_DEBUGABLE": {
                // The flag is boxed, so Lua receives the text "true" or "false".
                ret = EjoyLog.ejoysdkDebuggable;
                break;
            }

            case "WEBVIEW_OPERATOR":
                // The sync form returns EjoyWebView.operator's result at once. The invoke path for
                // the same type runs invokeOperator on the UI thread and returns nothing.
                ret = EjoyWebView.operator(params);
                break;
            default:
                Log.d("ejoysdk", "sync call type " + call_type + " not found");
        }

        // 返回值转成字符串交给lua
        if (ret != null) {
            // Every result is turned into text with toString. A JSONObject gives compact JSON, a
            // Boolean gives "true" or "false", and a number gives its digits.
            return ret.toString();
        } else {
            return null;
        }
    }

    /** 无返回值的调用，未在此处处理的类型转到UI线程处理
     * @param call_type  请求类型
     * @param json json 的请求
     * @param chunk  二进制内容
     */
    public static void invoke(String call_type, String json, byte[] chunk) {

        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            // Malformed JSON stops here, so even the UI-thread types are never dispatched.
            Log.d("ejoysdk", "invoke json error " + json);
            return;
        }

        LogUtil.d(TAG, "invoke received, call_type:" + call_type);
        // The cases in this switch run on the calling thread. They cover logging, keystore,
        // settings, badge and HTTP config.
        switch (call_type) {
            case "LOG_PARAMS":
                LogUtil.i("[ejoysdk lua] log params: " + params.toString());
                break;
            case "OPEN_LOG":
                EjoyLog.openLog(params);
                break;
            case "KEYSTORE_SET":
                EjoyUtils.setKey(params, chunk);
                break;
            case "KEYSTORE_DELETE":
                EjoyUtils.deleteKey(params, chunk);
                break;
            case "KEYSTORE_CLEAR":
                EjoyUtils.clearData(params, chunk);
                break;
            case "GOTO_APPLICATION_SETTINGS":
                EjoyPermissionHelper.gotoAppSettings(EjoySDK.getInstance().getCtx());
                break;
            case "LUA_ADAPTER_OUTPUT":
                String message = params.optString("message");

                // Only the message string is passed on. The other fields in params are dropped.
                SDKCall.getIntance().onLuaAdapterOutput(message);
                break;

            case "UPDATE_BADGE_CONFIG": {
                // This case gets the raw json string rather than the parsed params, but json must
                // still parse above or the case is never reached.
                BadgeManager.instance().refreshTree(json);
                break;
            }

            case "HTTP_UPDATE_CONFIG":
                EjoyHttp.updateConfig(params);
                break;
            default:
                // Any type not matched above, including unknown ones, goes on to the UI-thread
                // switch. Unknown types are logged only there.
                uiInvoke(call_type, params, chunk);
        }
    }

    /**
     * params is effectively final here, so the runnable can capture it. The parsing has already
     * happened in invoke.
     */
    private static void uiInvoke(final String call_type, final JSONObject params, final byte[] chunk) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "uiInvoke received, call_type:" + call_type + " params:" + (params != null ? params.toString() : ""));
                switch (call_type) {
                    case "WEBVIEW_OPEN":
                        EjoyWebView.open(params, chunk);
                        break;
                    case "WEBVIEW_CLOSE":
                        EjoyWebView.close(params, chunk);
                        break;
                    case "TOAST_OPEN":
                        EjoyToast.open(params, chunk);
                        break;
                    case "LOADING_SHOW":
                        EjoyLoading.show(params);
                        break;
                    case "LOADING_DISMISS":
                        EjoyLoading.dismiss();
                        break;
                    case "SYSINFO_OPEN_URL":
                        EjoySysinfo.openUrl(params, chunk);
                        break;
                    // uni-sdk
                    case "UNISDK_INIT":
                        unisdkInit(params, chunk);
                        break;
                    case "UNISDK_LOGIN":
                        unisdkLogin(params, chunk);
                        break;
                    case "UNISDK_LOGOUT":
                        unisdkLogout(params, chunk);
                        break;
                    case "UNISDK_PAY":
                        unisdkPay(params, chunk);
                        break;
                    case "UNISDK_SET_PLAYER_INFO":
                        unisdkSetPlayerInfo(params, chunk);
                        break;
                    case "UNISDK_CAST":
                        unisdkCast(params, chunk);
                        break;
                    case "UNISDK_EXIT":
                        unisdkExit(params, chunk);
                        break;

                    // 推送相关的
                    case "REMOVE_LOCAL_NOTIFICATION":
                        LocalNotificationManager.removeLocalNotification(EjoySDK.getInstance().getCtx(), params);
                        break;
                    case "STOP_FOREGROUND_SERVICE":
                        LocalNotificationManager.stopForeground(EjoySDK.getInstance().getCtx(), params);
                        break;
                    case "LOCAL_NOTIFICATION_INIT":
                        LocalNotificationManager.onLuaInitFinish();
                        break;
                    case "SHOW_QRCODE":
                        QRCodeUtil.showQRCode(params);
                        break;

                    case "WEBVIEW_CALLBACK_JS":
                        WebViewChannel.instance().callbackJS(params);
                        break;

                    case "WEBVIEW_CALL_JS":
                        EjoyWebView.callJS(params);
                        break;
                    case "SEND_BROADCAST":
                        BroadcastManager.getInstance().sendBroadcast(params);
                        break;

                    case "WEBVIEW_OPERATOR":
                        EjoyWebView.invokeOperator(params);
                        break;
                    default:
                        Log.d("ejoysdk", "invoke type " + call_type + "not found");
                }
            }
        };

        // When invoke is called off the UI thread, it returns before these actions run.
        EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
    }

    public void setHandler(JSHandler handler){
        this.handler = handler;
    }

    @Override
    void onLuaAdapterOutput(String json) {
        super.onLuaAdapterOutput(json);
        if (null != handler) {
            handler.sendToJS(json);
        }
    }

    /** Post the messages originated from JS to Lua to the queue. */
    public void dispatchLuaMessage(String text) {
        // Text from JS is queued under LUA_EVENT with no binary chunk.
        EjoySDK.getInstance().onLuaCallback(LUA_EVENT, EVENT_LUA_B64_INVOKE, text, null);
    }

    /** 读取lua内部队列里的下一条回调数据 */
    public static EjoySDK.LuaCallbackAction tick() {
        // Lua pulls its callback data by polling EjoySDK.pollAction instead of being called
        // directly from Java.
        return EjoySDK.getInstance().pollAction();
    }

    public static void onAsyncCallResponse(int cbid, JSONObject res, byte[] chunk) {
        String event = "ASYNC_CALL";
        // The event name ASYNC_CALL, together with cbid, lets Lua match this response to the id it
        // gave async_call.
        sendEventToLua(event, cbid, res, chunk);
    }

    public static void sendWebViewEvent(int identifier, JSONObject event, byte[] chunk) {
        String name = "WEBVIEW_EVENT";
        sendEventToLua(name, identifier, event, chunk);
    }

    public static void sendEventToLua(String event, int cbid, JSONObject params, byte[] chunk) {
        // params must be non-null. Its JSON text becomes the payload, and chunk is passed on
        // unchanged.
        String text = params.toString();
        EjoySDK.getInstance().onLuaCallback(event, cbid, text, chunk);
    }

    /**
     * Google Play Billing 事件回调
     * @param identifier 请求 id
     * @param event 事件内容
     * @param chunk 二进制内容
     */
    public static void sendGooglePlayBillingEvent(int identifier, JSONObject event, byte[] chunk) {
        String text = event.toString();
        // This works like sendEventToLua but under the GPB_EVENT name, with identifier in the id
        // slot.
        String name = "GPB_EVENT";
        EjoySDK.getInstance().onLuaCallback(name, identifier, text, chunk);
    }

    private static void unisdkInit(JSONObject params, byte[] chunk) {
        // A null params, or one with no "params" object, passes null on to initUnisdk instead of
        // failing.
        JSONObject sdkInitParams = null;
        if (null != params) {
            sdkInitParams = params.optJSONObject("params");
        }
        EjoySDK.getInstance().initUnisdk(sdkInitParams);
    }

    private static void unisdkLogin(JSONObject params, byte[] chunk) {
        try {
            // getString and getJSONObject throw when a field is missing. The exception is printed
            // and login is skipped.
            String channel = params.getString("channel");
            JSONObject loginParams = params.getJSONObject("params");
            EjoySDK.getInstance().login(channel, loginParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void unisdkLogout(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            EjoySDK.getInstance().logout(channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void unisdkPay(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String orderId = params.getString("orderId");
            JSONObject sdkInitParams = params.getJSONObject("params");
            // The nested "params" object is passed to pay as it is. channel and orderId are
            // required.
            EjoySDK.getInstance().pay(channel, orderId, sdkInitParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is resolved in order. A missing or empty name gives "". EJOYSDK gives a fixed
     * literal. UNITYSDK is read by reflection. Any other name goes to the SDKProxy adapter, and ""
     * is returned if there is none. For example, {"name":"EJOYSDK"} returns the literal and never
     * reaches SDKProxy.
     */
    private static String getSDKVersionName(JSONObject params) {
        String sdkName = "";
        if (params != null) {
            sdkName = params.optString("name");
        }

        if (TextUtils.isEmpty(sdkName)) {
            return "";
        }

        String version = "";

        if ("EJOYSDK".equals(sdkName)) {
            return "2.9.9";
        }

        if (SDK_NAME_UNITY_SDK.equals(sdkName)) {
            // 通过反射读取 com.torbenix.unitysdk.BuildConfig 的 VERSION_NAME
            try
            {
                // If the class or its public static VERSION_NAME field is absent, the error
                // message is logged and "" is returned.
                Class<?> clss= Class.forName("com.torbenix.unitysdk.BuildConfig");
                Field field = clss.getField("VERSION_NAME");
                version = String.valueOf(field.get(null));
                return version;
            }catch (ClassNotFoundException cnfe) {
                LogUtil.e(TAG, cnfe.getMessage());
            }catch (NoSuchFieldException nsfe){
                LogUtil.e(TAG, nsfe.getMessage());
            }catch (IllegalAccessException iae){
                LogUtil.e(TAG, iae.getMessage());
            }
            return "";
        }

        // This is reached only for names other than EJOYSDK and UNITYSDK. version is still "" at
        // this point.
        SDKProxyInterface adapter = SDKProxy.getInstance().getSDKAdatper(sdkName);
        if (adapter != null) {
            return adapter.getSDKVersionName();
        } else {
            return version;
        }
    }

    private static JSONObject unisdkAbility(JSONObject params, byte[] chunk) {
        JSONObject ret = new JSONObject();

        try {
            String ability = params.getString("ability");
            // A null list from SDKProxy still produces an empty "sdks" array.
            ArrayList<String> sdks = SDKProxy.getInstance().getSDKByAbility(ability);
            JSONArray jsonArray = new JSONArray();
            if (sdks != null) {
                for (String sdk : sdks) {
                    jsonArray.put(sdk);
                }
            }
            ret.put("sdks", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static void unisdkAsyncCall(int cbid, JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            // Removing the routing fields leaves only the payload for the adapter. For example,
            // {"channel":c,"type":t,"a":1} is sent as {"a":1}. This also changes the caller's
            // params object.
            params.remove("channel");
            params.remove("type");
            // Any JSONException, such as a missing channel or type, is swallowed silently, so no
            // result is sent for cbid.
            SDKProxy.getInstance().jsonAsyncCall(channel, type, cbid, params.toString(), chunk);
        } catch (JSONException e) {
        }
    }

    private static JSONObject unisdkSyncCall(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            params.remove("channel");
            params.remove("type");
            // A null reply, or one that is not valid JSON, makes this method return null, which
            // sync_call passes back to Lua as null.
            String jsonRet = SDKProxy.getInstance().jsonSyncCall(channel, type, params.toString(), chunk);
            if (jsonRet != null) {
                return new JSONObject(jsonRet);
            }
        } catch (JSONException e) {
        }

        return null;
    }

    private static void unisdkSetPlayerInfo(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            // Unlike cast and the async and sync calls, player info keeps its payload nested under
            // "params". channel and type are not stripped.
            JSONObject playerParams = params.getJSONObject("params");
            EjoySDK.getInstance().setPlayerInfo(channel, type, playerParams);
        } catch (JSONException e) {
        }
    }

    private static void unisdkCast(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            String type = params.getString("type");
            params.remove("channel");
            params.remove("type");
            // This strips the routing fields the same way as unisdkAsyncCall and expects no reply.
            SDKProxy.getInstance().jsonCast(channel, type, params.toString(), chunk);
        } catch (JSONException e) {
        }
    }

    private static void unisdkExit(JSONObject params, byte[] chunk) {
        try {
            String channel = params.getString("channel");
            EjoySDK.getInstance().exit(channel);
        } catch (JSONException e) {
        }
    }

    /**
     * With org.json on Android, putting a null value removes the key, so a null object yields "{}"
     * instead of {"value":null}.
     */
    private static JSONObject toResultJson(Object object) {
        final JSONObject ret = new JSONObject();
        try {
            ret.put("value", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    void init(Context context) {
        // The ids reach Lua in onUnisdkEvent.
        unisdkEvents = new HashMap<>();
        // onUnisdkEvent reads this map, so an event that arrives before init has no map to look
        // up.
        unisdkEvents.put("init", UNISDK_EVENT_INIT);
        unisdkEvents.put("login", UNISDK_EVENT_LOGIN);
        unisdkEvents.put("logout", UNISDK_EVENT_LOGOUT);
        unisdkEvents.put("pay", UNISDK_EVENT_PAY);
        unisdkEvents.put("exit", UNISDK_EVENT_EXIT);
        unisdkEvents.put("event", UNISDK_EVENT_EVENT);
        unisdkEvents.put("switch", UNISDK_EVENT_SWITCH);
    }

    @Override
    void onUnisdkEvent(String channel, String type, JSONObject json, byte[] bytes) {

        // json must be non-null, because its toString is called for the log line.
        LogUtil.i("LuaCall onUnisdkEvent channel: " + channel + " ,type: " + type + ", params: " + json.toString());

        // type must be one of the seven keys registered in init. A missing key returns null, and
        // unboxing it throws NullPointerException.
        int event = unisdkEvents.get(type);
        EjoySDK.getInstance().onLuaCallback(UNISDK_EVENT, event, json, bytes);
    }

    @Override
    void onAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] bytes) {

    }

    @Override
    void onEvent(String channel, String type, JSONObject json, byte[] bytes) {

    }

    @Override
    void onUnisdkAsyncCallback(String channel, String type, String cbid, JSONObject json, byte[] bytes) {
        // UniSDK async results reuse the ASYNC_CALL name, so Lua resolves them like async_call
        // responses. cbid must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException.
        EjoySDK.getInstance().onLuaCallback("ASYNC_CALL", Integer.valueOf(cbid), json, bytes);
    }

}
