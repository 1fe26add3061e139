/*
 * Wraps calls into the SDK runtime and unpacks the results that come back. Each public method
 * makes one handler.invoke call, using the handler field from Service. It passes a module path, a
 * function name and the caller's arguments in the same order they were given. The nested
 * SdkCallback subclasses each take a JSONArray in onSuccess, read its entries by position and call
 * typed onResult or onFailure hooks. Some classes pick between those hooks by a boolean at index
 * 0. AccountListener and PushListener are maps from event-name keys to such callbacks, so one
 * argument can carry many handlers. Each callback fixes isRetained as final: true for the listener
 * kinds and false for the per-request callbacks.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nothing here checks or copies an argument, so null params or callbacks reach invoke unchanged.
 */
public class Game extends Service {

  public Game(ISDK sdk) {
    super(sdk);
  }

  /**
   * 初始化EJOYSDK框架
   */
  public void init(JSONObject params, AccountListener listener, InitCallback cb) {
    // The AccountListener map carries all eight account, pay, queue, bind and version callbacks in
    // one argument. InitCallback has isRetained false and reads need_update from index 0 of the
    // result.
    handler.invoke("native.core.init", "init", params, listener, cb);
  }

  /**
   * 注册推送回调
   */
  public void pushInit(PushListener listener) {
    // Uses the same module as init but the function push_init. The PushListener map supplies the
    // seven push callbacks, and all of them report isRetained true.
    handler.invoke("native.core.init", "push_init", listener);
  }

  /**
   * 取消排队
   */
  public void cancelQueue() {
    // Takes no callback, so this call reports nothing back. Queue counts reach the game through
    // the queue_listener entry of the AccountListener given to init.
    handler.invoke("ejoysdk_gangplank", "cancel_queue");
  }

  /**
   * 打开实名弹窗
   */
  public void showRealnamePopup(JSONObject params, ShowRealnamePopupCallback cb) {
    // ShowRealnamePopupCallback calls onResult only when index 0 of the result is true; any other
    // outcome goes to onFailure.
    handler.invoke("realname.ejoysdk_popup_handler", "show_popup_with_config", params, cb);
  }

  /**
   * 提交事件
   */
  public void commitEvent(String event_id, JSONObject event) {
    // Both overloads call commit_event. The two-argument form sends event_id and event; the
    // three-argument form inserts player between them, so the handler gets either two or three
    // values.
    handler.invoke("native.modules.logbus", "commit_event", event_id, event);
  }

  /**
   * 提交事件
   */
  public void commitEvent(String event_id, JSONObject player, JSONObject event) {
    handler.invoke("native.modules.logbus", "commit_event", event_id, player, event);
  }

  public void showCustomService(JSONObject params, ShowCustomServiceCallback cb) {
    handler.invoke("custom.ejoysdk_custom_service", "show_custom_service", params, cb);
  }

  /**
   * 获取年龄段
   */
  public void getAgeMark(JSONObject params, GetAgeMarkCallback cb) {
    handler.invoke("age_mark.age_mark", "get_age_mark", params, cb);
  }

  /**
   * 打开防沉迷页面
   */
  public void openAgeMarkPage(OpenAgeMarkPageCallback cb) {
    handler.invoke("age_mark.age_mark", "open_age_mark_page", cb);
  }

  /**
   * 获取公告详情
   */
  public void getAnnouncement(String ticketType, String[] tags, String language, AnnouncementCallback cb, JSONObject params) {
    // The four announcement methods share one argument order: ticketType, tags, language, then the
    // callback, then params last. The values are passed by position, so reordering them changes
    // what the handler receives.
    handler.invoke("ejoysdk_launcher", "ticket_detail", ticketType, tags, language, cb, params);
  }

  /**
   * 获取公告详情（带小红点）
   */
  public void getAnnouncementWithBadge(String ticketType, String[] tags, String language, AnnouncementBadgeCallback cb,
      JSONObject params) {
    // Differs from getAnnouncement only in the function name. AnnouncementBadgeCallback unpacks
    // the same four positions as AnnouncementCallback.
    handler.invoke("ejoysdk_launcher", "ticket_detail_with_badge", ticketType, tags, language, cb, params);
  }

  /**
   * 获取公告
   */
  public void getTicket(String ticketType, String[] tags, String language, AnnouncementTicketCallback cb, JSONObject params) {
    handler.invoke("ejoysdk_launcher", "ticket", ticketType, tags, language, cb, params);
  }

  /**
   * 打开公告面板
   */
  public void showAnnouncement(String ticketType, String[] tags, String language, ShowAnnouncementCallback cb, JSONObject params) {
    // ShowAnnouncementCallback routes to onResult or onFailure depending on the flag at index 0.
    handler.invoke("ejoysdk_launcher", "show_ticket_detail", ticketType, tags, language, cb, params);
  }

  /**
   * 拉取服务器列表
   */
  public void getServerList(String[] tags, ServicelistCallback cb) {
    // Sends only tags and the callback, with no type, language or params. ServicelistCallback
    // passes the success flag through without gating on it.
    handler.invoke("ejoysdk_launcher", "server_list_ticket_detail_v2", tags, cb);
  }

  public void getMyServerInfo(JSONObject params, GetMyServerInfoCallback cb) {
    // Both ext methods take params and a callback, and their callbacks unpack a [complete, res]
    // result the same way.
    handler.invoke("ejoysdk_launcher_ext", "get_my_server_info", params, cb);
  }

  public void getServerInfoList(JSONObject params, GetServerInfoListCallback cb) {
    handler.invoke("ejoysdk_launcher_ext", "get_server_info_list", params, cb);
  }

  /**
   * 添加崩溃上报的缓存信息
   */
  public void crashsdkAddCachedInfo(String key, String value) {
    // The crashsdk methods have no callback. They pass their strings straight to vendors.crashsdk
    // and return nothing.
    handler.invoke("vendors.crashsdk", "add_cached_info", key, value);
  }

  public void crashsdkAddHeaderInfo(String key, String value) {
    handler.invoke("vendors.crashsdk", "add_header_info", key, value);
  }

  public void crashsdkCreateCustomLog(String type, String lua_vesion, String content, String traceback, JSONObject options) {
    // Forwards the five values in this order, with options last.
    handler.invoke("vendors.crashsdk", "create_custom_log", type, lua_vesion, content, traceback, options);
  }

  /**
   * 获取问卷列表
   */
  public void getSurveyList(SurveyListCallback cb) {
    handler.invoke("survey.ejoysdk_survey", "get_survey_list", cb);
  }

  public void showSurvey(String surveyInstanceId, ShowSurveyCallback cb, String scene) {
    // The callback goes before scene here, unlike the announcement methods, which put params after
    // the callback.
    handler.invoke("survey.ejoysdk_survey", "show_survey", surveyInstanceId, cb, scene);
  }

  /***
   * 设置排队监听
   */
  public abstract static class QueueListener extends SdkCallback<JSONArray> {

    /**
     * Receives [account_id_type, count]. For example, ["guest", 12] gives onResult("guest", 12). A
     * missing or non-numeric index 1 becomes 0 through optInt, and a missing index 0 becomes an
     * empty string.
     */
    public abstract void onResult(String account_id_type, int count);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        // An exception from onResult is caught and dropped. This class has no data-driven failure
        // path, so onFailure runs only from onFail.
        onResult(result.optString(0), result.optInt(1));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      // The code and msg from onFail are discarded; onFailure takes no arguments.
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 设置充值监听
   */
  public abstract static class PayListener extends SdkCallback<JSONArray> {

    /**
     * On success the result is laid out as [true, order_id, data]. The failure layout differs:
     * [ordered, order_id, code, msg, data].
     */
    public abstract void onResult(boolean complete, String order_id, JSONObject data);

    public void onFailure(boolean ordered, String order_id, int code, String msg, JSONObject data) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean ordered = result.optBoolean(0);
        String order_id = result.optString(1);
        JSONObject data = result.optJSONObject(2);
        // Only a true flag reaches onResult, so the complete argument onResult receives is always
        // true.
        if (ordered) {
          onResult(ordered, order_id, data);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      // Reached when the flag is false or when anything inside the try throws, including an
      // exception thrown by onResult itself. For example, [false, "A7", 4, "cancel"] gives
      // onFailure(false, "A7", 4, "cancel", null), because optJSONObject yields null for a missing
      // index.
      onFailure(result.optBoolean(0), result.optString(1), result.optInt(2), result.optString(3), result.optJSONObject(4));
    }

    @Override
    public final void onFail(int code, String msg) {
      // A failure from onFail arrives as false, null, 0, null, null, so overrides of onFailure
      // must accept a null order_id and msg.
      onFailure(false, null, 0, null, null);
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 设置登出监听
   */
  public abstract static class LogoutListener extends SdkCallback<JSONArray> {

    /**
     * The contents of the result array are ignored; any success reply triggers onResult.
     */
    public abstract void onResult();

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult();
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 设置登入监听
   */
  public abstract static class AcquireListener extends SdkCallback<JSONArray> {

    /**
     * The success layout is [true, access_token, fblogin_result] and the failure layout is [false,
     * code, msg]. fblogin_result is null when index 2 is missing or is not an object.
     */
    public abstract void onResult(boolean login, String access_token, JSONObject fblogin_result);

    public void onFailure(boolean login, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean login = result.optBoolean(0);
        String access_token = result.optString(1);
        JSONObject fblogin_result = result.optJSONObject(2);
        if (login) {
          onResult(login, access_token, fblogin_result);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      // For example, [false, 401, "expired"] gives onFailure(false, 401, "expired"). An exception
      // thrown inside the try also lands here, reading the same array.
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 设置初始化完成监听
   */
  public abstract static class InitCallback extends SdkCallback<JSONArray> {

    /**
     * Only index 0 is read. An empty array gives onResult(false), the same as an explicit false.
     */
    public abstract void onResult(boolean need_update);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optBoolean(0));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * lua调用onResult方法拉取服务器状态
   */
  public abstract static class ServicelistCallback extends SdkCallback<JSONArray> {

    /**
     * The flag at index 0 goes to onResult as it is, so a false success still arrives in onResult
     * and the subclass must check it. onFailure runs only from onFail.
     */
    public abstract void onResult(boolean success, String ret);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optBoolean(0), result.optString(1));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 绑定回调
   */
  public abstract static class BindListener extends SdkCallback<JSONArray> {

    /**
     * A missing index 0 gives an empty string, not null.
     */
    public abstract void onResult(String email);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 是否有新版本或新补丁更新回调
   */
  public abstract static class AppVersionUpdateAlertListener extends SdkCallback<JSONArray> {

    /**
     * params is null when index 0 is missing or is not a JSON object.
     */
    public abstract void onResult(JSONObject params);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optJSONObject(0));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 登录认证监听
   */
  public abstract static class AuthListener extends SdkCallback<JSONArray> {

    /**
     * The success layout is [true, user_id, token, name]. The token must be a byte array at index
     * 2, which is read with opt and a cast rather than a typed getter.
     */
    public abstract void onResult(boolean authen, String user_id, byte[] token, String name);

    public void onFailure(boolean authen, int code, String msg, JSONObject result) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean authen = result.optBoolean(0);
        String user_id = result.optString(1);
        // If index 2 holds any other type, such as a String, the cast throws ClassCastException.
        // That is caught, so the call falls through to onFailure even when authen is true. A
        // missing index gives null, which casts without error.
        byte[] token = (byte[]) result.opt(2);
        String name = result.optString(3);
        if (authen) {
          onResult(authen, user_id, token, name);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      // The failure layout is [false, code, msg, result]. For example, [false, 2, "denied", {...}]
      // gives onFailure(false, 2, "denied", that object).
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2), result.optJSONObject(3));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null, null);
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 退出回调
   */
  public abstract static class ExitListener extends SdkCallback<JSONArray> {

    /**
     * Only index 0 is read; an empty array gives onResult(false).
     */
    public abstract void onResult(boolean use_sdk_account_system);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optBoolean(0));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 游戏服务器信息
   */
  public abstract static class GetServerInfoListCallback extends SdkCallback<JSONArray> {

    /**
     * GetMyServerInfoCallback and GetAgeMarkCallback unpack results the same way. A success is
     * [true, res] and reaches onResult; anything else is read as [flag, code, msg] and goes to
     * onFailure.
     */
    public abstract void onResult(boolean complete, JSONObject res);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        JSONObject res = result.optJSONObject(1);
        if (complete) {
          onResult(complete, res);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 获取我的服务器信息回调
   */
  public abstract static class GetMyServerInfoCallback extends SdkCallback<JSONArray> {

    public abstract void onResult(boolean complete, JSONObject res);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        JSONObject res = result.optJSONObject(1);
        if (complete) {
          onResult(complete, res);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 获取年龄段回调
   */
  public abstract static class GetAgeMarkCallback extends SdkCallback<JSONArray> {

    public abstract void onResult(boolean complete, JSONObject res);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        JSONObject res = result.optJSONObject(1);
        if (complete) {
          onResult(complete, res);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 打开防沉迷页面回调
   */
  public abstract static class OpenAgeMarkPageCallback extends SdkCallback<JSONArray> {

    /**
     * onResult receives only the flag, and that value is always true, because a false flag goes to
     * onFailure.
     */
    public abstract void onResult(boolean complete);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        if (complete) {
          onResult(complete);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 实名弹窗回调
   */
  public abstract static class ShowRealnamePopupCallback extends SdkCallback<JSONArray> {

    /**
     * Uses the same gate as OpenAgeMarkPageCallback: the true flag alone goes to onResult, and the
     * failure layout is [false, code, msg].
     */
    public abstract void onResult(boolean complete);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        if (complete) {
          onResult(complete);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 公告详情回调
   */
  public abstract static class AnnouncementCallback extends SdkCallback<JSONArray> {

    /**
     * There is no gate, so is_announcement reaches onResult whether it is true or false. Missing
     * string positions become empty strings.
     */
    public abstract void onResult(boolean is_announcement, String ticket_id, String content, String url);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optBoolean(0), result.optString(1), result.optString(2), result.optString(3));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 公告回调
   */
  public abstract static class AnnouncementTicketCallback extends SdkCallback<JSONArray> {

    /**
     * Like AnnouncementCallback, this passes the success flag through unchecked, so the subclass
     * decides what false means.
     */
    public abstract void onResult(boolean success, String ticket, String extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optBoolean(0), result.optString(1), result.optString(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 自定义客服回调
   */
  public abstract static class ShowCustomServiceCallback extends SdkCallback<JSONArray> {

    /**
     * Uses the same completion gate as ShowRealnamePopupCallback. The failure layout is [false,
     * code, msg].
     */
    public abstract void onResult(boolean complete);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        if (complete) {
          onResult(complete);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 公告详情（带小红点）回调
   */
  public abstract static class AnnouncementBadgeCallback extends SdkCallback<JSONArray> {

    /**
     * Unpacks positions 0 to 3 exactly as AnnouncementCallback does, with no gate on index 0.
     */
    public abstract void onResult(boolean is_announcement, String ticket_id, String content, String url);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optBoolean(0), result.optString(1), result.optString(2), result.optString(3));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 打开公告面板
   */
  public abstract static class ShowAnnouncementCallback extends SdkCallback<JSONArray> {

    /**
     * params is read as a String at index 2 and ticket_id as an int at index 3, which is 0 when
     * missing. On failure, index 2 is read as msg instead, because the failure layout is [false,
     * code, msg].
     */
    public abstract void onResult(boolean is_processed, String action, String params, int ticket_id);

    public void onFailure(boolean is_processed, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean is_processed = result.optBoolean(0);
        String action = result.optString(1);
        String params = result.optString(2);
        int ticket_id = result.optInt(3);
        if (is_processed) {
          onResult(is_processed, action, params, ticket_id);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 问卷列表回调
   */
  public abstract static class SurveyListCallback extends SdkCallback<JSONArray> {

    /**
     * res is read with optJSONArray, so it is null when index 1 is missing or is not an array.
     */
    public abstract void onResult(boolean complete, JSONArray res);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        JSONArray res = result.optJSONArray(1);
        if (complete) {
          onResult(complete, res);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  /***
   * 显示问卷调查回调
   */
  public abstract static class ShowSurveyCallback extends SdkCallback<JSONArray> {

    /**
     * res is read as a String with optString, so a missing index 1 gives an empty string.
     */
    public abstract void onResult(boolean complete, String res);

    public void onFailure(boolean complete, int code, String msg) {
      // empty
    }

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        boolean complete = result.optBoolean(0);
        String res = result.optString(1);
        if (complete) {
          onResult(complete, res);
          return;
        }
      } catch (Exception e) {
        // bad params
      }
      onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure(false, 0, null);
    }

    @Override
    public final boolean isRetained() {
      return false;
    }
  }

  public static abstract class OnServerNotification extends SdkCallback<JSONArray> {

    /**
     * The seven push classes share this code: each reads [name, title, extra] and reports
     * isRetained true. They differ only in type, which lets PushListener register each one under
     * its own key.
     */
    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  public static abstract class OnServerNotificationOpen extends SdkCallback<JSONArray> {

    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  public static abstract class OnServerNotificationInApp extends SdkCallback<JSONArray> {

    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  public static abstract class OnLocalNotification extends SdkCallback<JSONArray> {

    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  public static abstract class OnLocalNotificationOpen extends SdkCallback<JSONArray> {

    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  public static abstract class OnLocalNotificationInApp extends SdkCallback<JSONArray> {

    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  public static abstract class OnServerMessage extends SdkCallback<JSONArray> {

    public abstract void onResult(String name, String title, JSONObject extra);

    @Override
    public final void onSuccess(JSONArray result) {
      try {
        onResult(result.optString(0), result.optString(1), result.optJSONObject(2));
      } catch (Exception e) {
        // bad params
      }
    }

    public void onFailure() {
      // empty
    }

    @Override
    public final void onFail(int code, String msg) {
      onFailure();
    }

    @Override
    public final boolean isRetained() {
      return true;
    }
  }

  /***
   * 注册推送回调
   */
  public static abstract class PushListener extends HashMap {

    public PushListener() {
      // Each put pairs an event-name key with an anonymous callback whose onResult forwards to the
      // matching abstract method of this map. None of them overrides onFailure, so push failures
      // are dropped.
      put("on_server_notification", new OnServerNotification() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onServerNotification(name, title, extra);
          }
      });
      put("on_server_notification_open", new OnServerNotificationOpen() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onServerNotificationOpen(name, title, extra);
          }
      });
      put("on_server_notification_in_app", new OnServerNotificationInApp() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onServerNotificationInApp(name, title, extra);
          }
      });
      put("on_local_notification", new OnLocalNotification() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onLocalNotification(name, title, extra);
          }
      });
      put("on_local_notification_open", new OnLocalNotificationOpen() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onLocalNotificationOpen(name, title, extra);
          }
      });
      put("on_local_notification_in_app", new OnLocalNotificationInApp() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onLocalNotificationInApp(name, title, extra);
          }
      });
      put("on_server_message", new OnServerMessage() {
          @Override
          public void onResult(String name, String title, JSONObject extra) {
            PushListener.this.onServerMessage(name, title, extra);
          }
      });
    }

    /**
     * Subclasses implement all seven methods. They run inside a try, so an exception thrown here
     * is caught and dropped.
     */
    public abstract void onServerNotification(String name, String title, JSONObject extra);

    public abstract void onServerNotificationOpen(String name, String title, JSONObject extra);

    public abstract void onServerNotificationInApp(String name, String title, JSONObject extra);

    public abstract void onLocalNotification(String name, String title, JSONObject extra);

    public abstract void onLocalNotificationOpen(String name, String title, JSONObject extra);

    public abstract void onLocalNotificationInApp(String name, String title, JSONObject extra);

    public abstract void onServerMessage(String name, String title, JSONObject extra);
  }

  /***
   * 注册登入账号监听
   */
  public static abstract class AccountListener extends HashMap {

    public AccountListener() {
      // Fills the map with eight keyed callbacks. Acquire, auth and pay forward both success and
      // failure to the subclass.
      put("acquire_listener", new AcquireListener() {
          @Override
          public void onResult(boolean login, String access_token, JSONObject fblogin_result) {
            AccountListener.this.acquireListener(login, access_token, fblogin_result);
          }
          @Override
          public void onFailure(boolean login, int code, String msg) {
            AccountListener.this.acquireFailListener(login, code, msg);
          }
      });
      put("auth_listener", new AuthListener() {
          @Override
          public void onResult(boolean authen, String user_id, byte[] token, String name) {
            AccountListener.this.authListener(authen, user_id, token, name);
          }
          @Override
          public void onFailure(boolean authen, int code, String msg, JSONObject result) {
            AccountListener.this.authFailListener(authen, code, msg, result);
          }
      });
      // The queue, logout, exit, bind and version entries forward only onResult, so their failures
      // end in the empty onFailure defaults.
      put("queue_listener", new QueueListener() {
          @Override
          public void onResult(String account_id_type, int count) {
            AccountListener.this.queueListener(account_id_type, count);
          }
      });
      put("pay_listener", new PayListener() {
          @Override
          public void onResult(boolean complete, String order_id, JSONObject data) {
            AccountListener.this.payListener(complete, order_id, data);
          }
          @Override
          public void onFailure(boolean ordered, String order_id, int code, String msg, JSONObject data) {
            AccountListener.this.payFailListener(ordered, order_id, code, msg, data);
          }
      });
      put("logout_listener", new LogoutListener() {
          @Override
          public void onResult() {
            AccountListener.this.logoutListener();
          }
      });
      put("exit_listener", new ExitListener() {
          @Override
          public void onResult(boolean use_sdk_account_system) {
            AccountListener.this.exitListener(use_sdk_account_system);
          }
      });
      put("bind_listener", new BindListener() {
          @Override
          public void onResult(String email) {
            AccountListener.this.bindListener(email);
          }
      });
      put("app_version_update_alert_listener", new AppVersionUpdateAlertListener() {
          @Override
          public void onResult(JSONObject params) {
            AccountListener.this.appVersionUpdateAlertListener(params);
          }
      });
    }

    /**
     * A subclass must implement all eleven methods, including the three failure hooks that receive
     * the unpacked [flag, code, msg] values or the nulls passed by onFail.
     */
    public abstract void acquireListener(boolean login, String access_token, JSONObject fblogin_result);

    public abstract void acquireFailListener(boolean login, int code, String msg);

    public abstract void authListener(boolean authen, String user_id, byte[] token, String name);

    public abstract void authFailListener(boolean authen, int code, String msg, JSONObject result);

    public abstract void queueListener(String account_id_type, int count);

    public abstract void payListener(boolean complete, String order_id, JSONObject data);

    public abstract void payFailListener(boolean ordered, String order_id, int code, String msg, JSONObject data);

    public abstract void logoutListener();

    public abstract void exitListener(boolean use_sdk_account_system);

    public abstract void bindListener(String email);

    public abstract void appVersionUpdateAlertListener(JSONObject params);
  }

}
