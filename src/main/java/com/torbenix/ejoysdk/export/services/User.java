/*
 * Exposes user, account, app-review, report and agreement operations as thin forwards to the
 * inherited handler. Each forward names a module string and a function string, followed by the
 * caller's arguments. Blocking getters use syncInvoke with the expected result class. Asynchronous
 * methods pass a nested callback last. That callback receives the reply as a JSONArray, reads its
 * elements by position and routes it to the subclass's onResult or onFailure. Every nested
 * callback returns false from isRetained and makes its dispatch methods final, so subclasses only
 * supply the handlers.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class User extends Service {

    /**
     * The ISDK goes to Service unchanged, and the class declares no fields of its own, so every
     * method below is a stateless forward through the inherited handler.
     */
    public User(ISDK sdk) {
        super(sdk);
    }

    /**
     *  引导用户评论应用，结果通过回调返回
     */
    public void appReviews(AppReviewsCallback callback) {
        handler.invoke("ejoysdk", "app_reviews", callback);
    }

    /**
     *  引导用户评论应用，无回调
     */
    public void appstoreScore() {
        // Calls the same module and function as appReviews but passes no callback, so the caller
        // gets no result back.
        handler.invoke("ejoysdk", "app_reviews");
    }

    public void appstoreWriteComment(String comment) {
        // The comment text is the only argument to comment_app; with no callback, nothing reports
        // whether it was accepted.
        handler.invoke("ejoysdk", "comment_app", comment);
    }

    /**
     *  异步获取玩家信息
     */
    public void asyncGetPlayerInfo(AsyncGetPlayerInfoCallback callback) {
        handler.invoke("ejoysdk_gangplank", "async_player_info", callback);
    }

    /**
     *  异步获取用户中心信息
     */
    public void asyncGetUsercenterinfo(AsyncGetUsercenterinfoCallback callback) {
        // Goes to the user_center module, unlike asyncGetUserinfo, which asks the gangplank module
        // for async_user_info; both callbacks get element 0 as a JSONObject.
        handler.invoke("user_center.ejoysdk_usercenter", "async_user_info", callback);
    }

    /**
     *  异步获取用户信息
     */
    public void asyncGetUserinfo(AsyncGetUserinfoCallback callback) {
        handler.invoke("ejoysdk_gangplank", "async_user_info", callback);
    }

    /**
     *  异步查询是否支持引导评论应用
     */
    public void asyncSupportAppReviews(AsyncSupportAppReviewsCallback callback) {
        handler.invoke("ejoysdk", "async_support_app_reviews", callback);
    }

    /**
     *  进入游戏
     */
    public void enterGame(JSONObject data) {
        // Routed to the native.core.login module rather than ejoysdk_gangplank, with the data
        // object forwarded as one argument.
        handler.invoke("native.core.login", "enter_game", data);
    }

    public void exit() {
        handler.invoke("ejoysdk_gangplank", "exit");
    }

    /**
     *  获取侧边栏信息
     */
    public JSONObject getPlayerInfo() {
        // Blocking counterpart of asyncGetPlayerInfo: same module, the function name without the
        // async_ prefix, and the reply requested as a JSONObject.
        return handler.syncInvoke("ejoysdk_gangplank", "player_info", JSONObject.class);
    }

    /**
     *  获取某服务器的在线玩家
     */
    public void getPlayers(String serverId, GetPlayersCallback callback) {
        // serverId goes before the callback, which gets a JSONArray of players from element 1 on
        // success.
        handler.invoke("ejoysdk_gangplank", "get_players", serverId, callback);
    }

    /**
     *  获取系统支持的举报种类
     */
    public void getReportTypes(GetReportTypesCallback callback) {
        handler.invoke("server_api.ejoysdk_report_mailbox", "get_report_types", callback);
    }

    public void getSelfAccountInfo(GetSelfAccountInfoCallback callback) {
        handler.invoke("player.player_info", "get_self_account_info", callback);
    }

    public JSONObject getUsercenterinfo() {
        // Blocking counterpart of asyncGetUsercenterinfo, reading user_info from the same
        // user_center module.
        return handler.syncInvoke("user_center.ejoysdk_usercenter", "user_info", JSONObject.class);
    }

    /**
     *  获取EjoySDK相关信息，例如当前用户所获取的token等。
     */
    public JSONObject getUserinfo() {
        return handler.syncInvoke("ejoysdk_gangplank", "user_info", JSONObject.class);
    }

    public void login(String account, String password) {
        // Account and password go to acquire_token in that order; with no callback argument, this
        // call returns nothing about the outcome.
        handler.invoke("ejoysdk_gangplank", "acquire_token", account, password);
    }

    /**
     *  退出当前session
     */
    public void logout(boolean server) {
        handler.invoke("ejoysdk_gangplank", "logout", server);
    }

    /**
     *  将当前用户置为离线
     */
    public void playerOffline() {
        handler.invoke("ejoysdk_gangplank", "player_offline");
    }

    /**
     *  举报内容
     */
    public void report(String title, String type, String account, JSONObject detail, JSONObject[] attachmen, ReportCallback callback) {
        // Shares the report mailbox module with getReportTypes. The values go in declaration
        // order, the attachment array travels as one argument and the callback comes last.
        handler.invoke("server_api.ejoysdk_report_mailbox", "report", title, type, account, detail, attachmen, callback);
    }

    public void setPlayerInfo(JSONObject info) {
        // This overload goes to native.core.login with no callback, while the three-argument
        // overload below goes to ejoysdk_gangplank and reports back through SetPlayerInfoCallback.
        handler.invoke("native.core.login", "set_player_info", info);
    }

    /**
     *  修改侧边栏信息
     */
    public void setPlayerInfo(JSONObject info, String channelName, SetPlayerInfoCallback callback) {
        handler.invoke("ejoysdk_gangplank", "set_player_info", info, channelName, callback);
    }

    /**
     *  显示指定协议，例如用户协议、隐私政策等
     */
    public void showAgreement(String name, JSONObject options) {
        handler.invoke("agreement.ejoysdk_agreement", "show_agreement", name, options);
    }

    /**
     *  显示用户中心界面
     */
    public void showUserCenter(String index) {
        handler.invoke("ejoysdk_gangplank", "open_user_center", index);
    }

    /**
     *  查询是否支持引导评论应用
     */
    public boolean supportAppReviews() {
        // The reply is requested as Boolean and unboxed on return, so a null reply would throw
        // NullPointerException here rather than give false.
        return handler.syncInvoke("ejoysdk", "support_app_reviews", Boolean.class);
    }

    /**
     *  打开用户信息完善界面
     */
    public void userinfoCompletion(String scene, CompletionCallback callback) {
        handler.invoke("ejoysdk_gangplank", "open_userinfo_completion", scene, callback);
    }

    /**
     * Unpacks a reply of the form [boolean, object]; optBoolean yields false when element 0 is
     * missing.
     */
    public static abstract class SetPlayerInfoCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            // Any exception, including one thrown by the subclass's onResult, is printed, and
            // nothing reaches onFailure. A missing or non-object element 1 is passed as null.
            try {
                onResult(result.optBoolean(0), result.optJSONObject(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            // The code and message from onFail are dropped, so a subclass only learns that the
            // call failed.
            onFailure();
        }

        public abstract void onResult(boolean result, JSONObject message);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    /**
     * A reply whose element 0 is true leads only to onResult(true); every other reply is read as
     * [result, errorType, message].
     */
    public static abstract class ReportCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            // If the subclass's onResult throws, the exception is printed and onFailure is not
            // called, so one report reaches one handler.
            try {
                boolean success = result.optBoolean(0);
                if (success) {
                    onResult(success);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Reached when element 0 is not true: for example, [false, 3, "busy"] gives
            // onFailure(false, 3, "busy"), and a missing element 1 gives errorType 0.
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            // A failure before any reply arrives is reported as result false, errorType 0 and a
            // null message.
            onFailure(false, 0, null);
        }

        public abstract void onResult(boolean result);

        public void onFailure(boolean result, int errorType, String message) {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetSelfAccountInfoCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            // Element 1 is read before the success check, and a throw from onResult leads on to
            // onFailure.
            try {
                boolean success = result.optBoolean(0);
                JSONObject res = result.optJSONObject(1);
                if (success) {
                    onResult(success, res);
                    return;
                }
            } catch (Exception e) {
            }
            // This also runs when onResult threw. For [true, {...}] the call is onFailure(true, 0,
            // ...), since optInt cannot read the object in element 1 as a number.
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure(false, 0, null);
        }

        public abstract void onResult(boolean result, JSONObject message);

        public void onFailure(boolean result, int errorType, String message) {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetReportTypesCallback extends SdkCallback<JSONArray> {

        /**
         * Same unpacking as GetSelfAccountInfoCallback: [true, object] goes to onResult, and any
         * other reply, or a throw from onResult, ends in onFailure with elements 0 to 2. The
         * exception is discarded without being printed.
         */
        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                JSONObject res = result.optJSONObject(1);
                if (success) {
                    onResult(success, res);
                    return;
                }
            } catch (Exception e) {
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure(false, 0, null);
        }

        public abstract void onResult(boolean result, JSONObject message);

        public void onFailure(boolean result, int errorType, String message) {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetPlayersCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                // Element 1 is read as an array here; if it is an object or missing, onResult
                // receives null.
                JSONArray res = result.optJSONArray(1);
                if (success) {
                    onResult(success, res);
                    return;
                }
            } catch (Exception e) {
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure(false, 0, null);
        }

        public abstract void onResult(boolean result, JSONArray message);

        public void onFailure(boolean result, int errorType, String message) {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class CompletionCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Only element 0 is used. An exception from onResult is discarded without printing
                // and without calling onFailure, so onFailure is reached only through onFail.
                onResult(result.optBoolean(0));
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure();
        }

        public abstract void onResult(boolean result);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class AsyncSupportAppReviewsCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optBoolean(0));
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure();
        }

        public abstract void onResult(boolean result);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class AsyncGetUserinfoCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Element 0 is the whole user-info object; onResult gets null when it is missing
                // or not an object, and the two callbacks below unpack the same way.
                onResult(result.optJSONObject(0));
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure();
        }

        public abstract void onResult(JSONObject message);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class AsyncGetUsercenterinfoCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optJSONObject(0));
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure();
        }

        public abstract void onResult(JSONObject message);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class AsyncGetPlayerInfoCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                onResult(result.optJSONObject(0));
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure();
        }

        public abstract void onResult(JSONObject message);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class AppReviewsCallback extends SdkCallback<JSONArray> {

        @Override
        public final void onSuccess(JSONArray result) {
            try {
                // Unlike AsyncSupportAppReviewsCallback, the review reply is read as an object
                // from element 0 rather than as a boolean.
                onResult(result.optJSONObject(0));
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFail(int code, String codeMessage) {
            onFailure();
        }

        public abstract void onResult(JSONObject message);

        public void onFailure() {
        }

        @Override
        public final boolean isRetained() {
            return false;
        }
    }
}
