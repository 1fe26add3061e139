/*
 * Drives cloud gaming through the Lua module native.modules.cloud_game, calling it through the
 * EjoySDK singleton for every request. Availability and start queries each report through their
 * callback, with failures folded into ordinary results. The registered event listener works in the
 * other direction: Lua sends it typed events. For speed and progress queries it computes an answer
 * in the subclass and sends it back through the private notify methods on the CloudGame instance
 * fetched from EjoySDKAPI. Visibility and countdown events are only delivered, with no reply.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.export.EjoySDKAPI;
import com.torbenix.ejoysdk.lua.export.ISDK;
import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云游戏
 */
public class CloudGame extends Service {

    private static final String LUA_MODULE = "native.modules.cloud_game";
    private static final String TAG = "CloudGame";

    public CloudGame(ISDK handler) {
        super(handler);
    }

    public void isCloudGameAvailable(CGAvailableCallback callback) {
        EjoySDK.getInstance().invoke(LUA_MODULE, "is_cloud_game_available", callback);
    }

    public void startCloudGame(StartCloudGameCallback callback) {
        EjoySDK.getInstance().invoke(LUA_MODULE, "start_cloud_game", callback);
    }

    /**
     * 注册云游戏事件监听，监听器会被保留以持续接收云游戏过程中的事件
     */
    public void registerCloudGameEventListener(CloudGameEventListener callback) {
        EjoySDK.getInstance().invoke(LUA_MODULE, "register_cloud_event_listener", callback);
    }

    /*
     * 下载结束，由真机通知引擎
     */
    public void notifyDownloadFinish() {
        // Sends no arguments and no callback, so nothing reports back whether the notice was
        // handled.
        EjoySDK.getInstance().invoke(LUA_MODULE, "notify_download_finish");
    }

    /*
     * 由真机分发事件给引擎
     * 真机实际下载速度回调, 分发事件 get_speed 是回调该接口，
     */
    private void notifyActualDownloadSpeed(JSONObject obj) {
        // Private, yet reachable from CloudGameEventListener because a nested class may use its
        // enclosing class's private members; nothing else in this class calls the three notify
        // methods.
        EjoySDK.getInstance().invoke(LUA_MODULE, "notify_actual_download_speed", obj);
    }

    /*
     * 由真机分发事件给引擎
     * 由真机通知引擎加载进度，这是 get_download_progress 事件的回调接口
     */
    private void notifyDownloadProgress(JSONObject obj) {
        EjoySDK.getInstance().invoke(LUA_MODULE, "notify_download_progress", obj);
    }

    /*
     * 由真机分发事件给引擎
     * 由真机通知引擎调用结果，这是 set_speed 事件的回调接口
     */
    private void notifySetSpeedResult(JSONObject obj) {
        EjoySDK.getInstance().invoke(LUA_MODULE, "notify_set_speed_result", obj);
    }

    // ***************************************** 以下内容是事件触发的接口 ********************************************************************

    public static abstract class StartCloudGameCallback extends SdkCallback<JSONObject> {
        /**
         * onFail always maps to RESULT_CODE_FAILED, but onSuccess passes any integer through
         * unchecked, so values other than 0, 1 and 2 can reach onResult.
         */
        public static final int RESULT_CODE_SUCCESS = 0;    // 启动成功
        public static final int RESULT_CODE_FAILED = 1;     // 启动失败
        public static final int RESULT_CODE_GO_MINI_GAME = 2;   // 开启全版本游戏
        private static final String KEY_PARAM_RESULT_CODE = "result_code";

        public abstract void onResult(int resultCode);

        @Override
        public void onSuccess(JSONObject obj) {
            LogUtil.d(TAG, "receive start cloud game result, on success >> " + obj.toString());
            // optInt returns 0 for a missing or non-numeric result_code, which equals
            // RESULT_CODE_SUCCESS, so a reply without that key is reported as a successful start.
            onResult(obj.optInt(KEY_PARAM_RESULT_CODE));
        }

        @Override
        public void onFail(int code, String msg) {
            // A failure is logged and reported as RESULT_CODE_FAILED.
            LogUtil.d(TAG, "receive start cloud game result, on fail, code >> " + code + ", msg >> " + msg);
            onResult(RESULT_CODE_FAILED);
        }
    }

    public static abstract class CGAvailableCallback extends SdkCallback<JSONObject> {
        private static final String KEY_AVAILABLE = "available";

        public abstract void onResult(boolean isAvailable);

        @Override
        public void onSuccess(JSONObject obj) {
            LogUtil.d(TAG, "receive cloud game available data 【 " + obj.toString() + " 】");
            // A missing available key gives false, and onFail also gives false, so the subclass
            // cannot tell an unavailable service from a failed query.
            onResult(obj.optBoolean(KEY_AVAILABLE));
        }

        @Override
        public void onFail(int code, String msg) {
            LogUtil.d(TAG, "receive cloud game available data on fail, code >> " + code + ", msg >> " + msg);
            onResult(false);
        }
    }

    public static abstract class CloudGameEventListener extends SdkCallback<JSONObject> {
        private static final String KEY_TYPE = "type";      // 获取哪个参数
        private static final String KEY_TYPE_SET_SPEED = "set_speed";
        private static final String KEY_TYPE_GET_SPEED = "get_speed";
        private static final String KEY_TYPE_GET_DOWNLOAD_PROGRESS = "get_download_progress";
        private static final String KEY_TYPE_VISIBILITY_CHANGE = "visibility_change";
        private static final String KEY_TYPE_SESSION_TIME_DOWN = "session_time_down";
        private static final String KEY_PARAM_MAX_SPEED = "max_speed";      // 设置速度时，速度多大合适
        private static final String KEY_PARAM_DOWNLOAD_PROGRESS = "download_progress";      // 真机上报的下载进度
        private static final String KEY_PARAM_ACTUAL_SPEED = "actual_speed";   // 真机返回的下载速度
        private static final String KEY_PARAM_VISIBILITY = "visibility";       // 云游戏是否可见
        private static final String KEY_PARAM_SET_SPEED_RESULT = "set_speed_result"; // 设置速度的返回结果
        private static final String KEY_PARAM_TIME_DOWN = "remain_time";       // 云游戏剩余的还剩可以玩的时间

        public abstract boolean onSetSpeed(int speed);

        public abstract int onGetSpeed();

        public abstract float onGetDownloadProgress();

        public abstract void onVisibilityChange(boolean isVisibility);

        public abstract void onSessionLifetimeCountDown(int remainTime);

        @Override
        public void onSuccess(JSONObject obj) {
            LogUtil.d(TAG, "receive speed data 【 " + obj.toString() + " 】");
            // 去获取服务端需要的数据
            String type = obj.optString(KEY_TYPE, "");
            if (type.equals(KEY_TYPE_SET_SPEED)) {  // 收到设置速度的回调
                // A missing max_speed reaches onSetSpeed as 0, and its boolean answer is sent back
                // as set_speed_result.
                int speed = obj.optInt(KEY_PARAM_MAX_SPEED, 0);
                boolean result = onSetSpeed(speed);
                JSONObject ret = new JSONObject();
                try {
                    ret.put(KEY_PARAM_SET_SPEED_RESULT, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The listener is static and holds no CloudGame, so the service is looked up for
                // every reply. getService must map CloudGame.class to a CloudGame, or the
                // assignment fails.
                CloudGame cloudGame = EjoySDKAPI.instance().getService(CloudGame.class);
                cloudGame.notifySetSpeedResult(ret);
            } else if (type.equals(KEY_TYPE_GET_SPEED)) {   // 手机端获取当前速度(需要手机端上报真机真实下载速度)
                int speed = onGetSpeed();
                JSONObject ret = new JSONObject();
                try {
                    ret.put(KEY_PARAM_ACTUAL_SPEED, speed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CloudGame cloudGame = EjoySDKAPI.instance().getService(CloudGame.class);
                cloudGame.notifyActualDownloadSpeed(ret);
            } else if (type.equals(KEY_TYPE_GET_DOWNLOAD_PROGRESS)) {   // 手机端(包体更新的下载进度)
                float ans = onGetDownloadProgress();
                JSONObject ret = new JSONObject();
                try {
                    // The float widens to double for put, and a NaN or infinite progress makes put
                    // throw JSONException; the stack trace is printed and an object without
                    // download_progress is still sent.
                    ret.put(KEY_PARAM_DOWNLOAD_PROGRESS, ans);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CloudGame cloudGame = EjoySDKAPI.instance().getService(CloudGame.class);
                cloudGame.notifyDownloadProgress(ret);
            } else if (type.equals(KEY_TYPE_VISIBILITY_CHANGE)) {
                // A missing visibility defaults to false here, as a missing remain_time defaults
                // to 0 below; neither branch replies to Lua.
                boolean isVisibility = obj.optBoolean(KEY_PARAM_VISIBILITY);
                onVisibilityChange(isVisibility);
            } else if (type.equals(KEY_TYPE_SESSION_TIME_DOWN)) {
                int remainTime = obj.optInt(KEY_PARAM_TIME_DOWN);
                onSessionLifetimeCountDown(remainTime);
            } else {
                LogUtil.e(TAG, "unknown type >> " + type);
            }
        }

        @Override
        public void onFail(int code, String msg) {
            // A failure is only logged; no listener method is called.
            LogUtil.d(TAG, "receive cloud game event data on fail, code : " + code + ", msg : " + msg);
        }

        @Override
        public boolean isRetained() {
            return true;
        }
    }
}
