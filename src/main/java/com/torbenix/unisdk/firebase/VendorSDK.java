/*
 * Bridges Firebase messaging and analytics to a script layer through an SDKDelegate, reached by
 * string-keyed async, sync and cast calls. jsonAsyncCall maps a request name to a token fetch, an
 * app instance ID fetch or a topic subscribe or unsubscribe, and each Firebase task outcome comes
 * back through onAsyncCallback as a {code, body} JSON tied to the caller's actionID. jsonCast
 * starts Firebase, logs analytics events, and on CAST_LUA_INIT_FINISH flushes the notification
 * events that onEvent buffered before the script side was ready. parseExtra turns notification
 * extras from the launching or new Intent into those events. The delegate, the ready flag and the
 * buffer are static and shared by all instances, and the delegate is set only in vendorInit, so
 * that call must come before any reply or event is sent.
 */
package com.torbenix.unisdk.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorSDK extends SDKProxyBase {

    /**
     * Request names accepted by jsonAsyncCall; each answer arrives later through the delegate
     * under the caller's actionID.
     */
    private static final String ASYNC_SUBSCRIBE_TOPIC = "ASYNC_SUBSCRIBE_TOPIC";
    private static final String ASYNC_UNSUBSCRIBE_TOPIC = "ASYNC_UNSUBSCRIBE_TOPIC";
    private static final String ASYNC_GET_TOKEN = "ASYNC_GET_TOKEN";
    private static final String ASYNC_GET_INSTANCE_ID = "ASYNC_GET_INSTANCE_ID";

    // 同步接口，用于获取sender id
    private static final String SYNC_GET_SENDER_ID = "SYNC_GET_SENDER_ID";

    /**
     * One-way command names handled by jsonCast; none of them produces a reply.
     */
    private static final String CAST_INIT = "CAST_INIT";
    private static final String CAST_LUA_INIT_FINISH = "CAST_LUA_INIT_FINISH";
    private static final String CAST_COMMIT_EVENT = "CAST_COMMIT_EVENT";

    /**
     * Event names passed to the delegate through onEvent; parseExtra emits the first two, one
     * after the other, for the same payload.
     */
    public static final String EVT_ON_SERVER_NOTIFICATION = "EVT_ON_SERVER_NOTIFICATION";
    public static final String EVT_ON_SERVER_NOTIFICATION_OPEN = "EVT_ON_SERVER_NOTIFICATION_OPEN";
    public static final String EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP = "EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP";
    public static final String EVT_ON_SERVER_MESSAGE = "EVT_ON_SERVER_MESSAGE";

    /**
     * Only Intent extras whose key starts with this prefix are forwarded, with the prefix
     * stripped, so "ejoy:url" becomes "url".
     */
    private static final String EJOY_PREFIX = "ejoy:";
    /**
     * Keys read from the CAST_COMMIT_EVENT payload, shaped as {"event_name": ..., "params":
     * {...}}.
     */
    private static final String LUA_KEY_EVENT_NAME = "event_name";
    private static final String LUA_KEY_PARAMS = "params";

    /**
     * Channel name passed with every delegate call and also returned as the SDK name.
     */
    private static final String CHANNEL = "FIREBASE";
    /**
     * Created lazily by whichever of getAppInstanceId or commitEvent runs first, then reused by
     * both.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String tag = "ejoy firebase";

    /**
     * 通过delegate派发事件，lua初始化完成前先缓存
     *
     * @param evt  事件名
     * @param json 事件数据
     */
    public static void onEvent(String evt, JSONObject json) {
        // Before CAST_LUA_INIT_FINISH the event is queued instead, and onLuaInitFinish replays the
        // queue in arrival order.
        if (isLuaInitFinish) {
            delegate.onEvent(CHANNEL, evt, json.toString(), null);
        } else {
            Event event = new Event();
            event.type = evt;
            event.json = json;
            eventList.add(event);
        }
    }

    /**
     * Static and assigned only in vendorInit, so every dispatch path relies on vendorInit having
     * run first.
     */
    private static SDKDelegate delegate;

    /**
     * One buffered onEvent call; the payload is serialized only when the event is replayed.
     */
    private static class Event {
        String type;
        JSONObject json;
    }

    /**
     * Holds events raised before the script layer is ready; emptied by onLuaInitFinish after
     * replay.
     */
    private static ArrayList<Event> eventList = new ArrayList<Event>();

    @Override
    public void onCreate(final Activity activity) {
        super.onCreate(activity);

        // A notification opened while the app was not running arrives in the launching Intent.
        parseExtra(activity.getIntent());
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        super.onNewIntent(activity, intent);
        // A notification opened while the activity already exists arrives here rather than through
        // onCreate.
        parseExtra(intent);
    }

    /**
     * Builds {"title": "", "content": "", "ext": {...}} from the prefixed extras; title and
     * content stay empty because only the ext map is read from the Intent, and any exception is
     * only printed.
     */
    private void parseExtra(Intent intent) {
        try {
            Bundle extra = intent.getExtras();
            if (null != extra) {
                Set<String> keys = extra.keySet();
                if (null != keys) {
                    boolean hasExt = false;
                    JSONObject jsonExt = new JSONObject();
                    for (String key : keys) {
                        if (key.startsWith(EJOY_PREFIX)) {
                            hasExt = true;
                            // A key equal to the bare prefix leaves an empty realKey, which is
                            // skipped while hasExt is still true, so the events are sent with an
                            // empty ext.
                            String realKey = key.substring(EJOY_PREFIX.length());
                            if (!TextUtils.isEmpty(realKey)) {
                                // Bundle.getString returns null when the stored value is not a
                                // String.
                                jsonExt.put(realKey, extra.getString(key));
                            }
                        }
                        // Every extra is logged, whether or not it carries the prefix.
                        LogUtil.i(tag, "key: " + key + " ,value: " + extra.get(key));
                    }
                    if (hasExt) {
                        JSONObject json = new JSONObject();
                        json.put("title", "");
                        json.put("content", "");
                        json.put("ext", jsonExt);
                        // Both events carry the same JSONObject; if the script layer is not ready
                        // they are queued in this order.
                        onEvent(EVT_ON_SERVER_NOTIFICATION, json);
                        onEvent(EVT_ON_SERVER_NOTIFICATION_OPEN, json);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void vendorInit(Activity activity, JSONObject config, InitListener callback, SDKDelegate delegate) {
        // The parameter shadows the static field, so the assignment goes through this to reach the
        // shared delegate.
        this.delegate = delegate;
        // Success is reported at once; Firebase itself is started later by the CAST_INIT cast in
        // setInit.
        onVendorInitSuccess();
    }

    /**
     * The json payload is not read, and a failure from initializeApp is only printed.
     */
    private void setInit(String json) {
        try {
            FirebaseApp.initializeApp(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once true, onEvent dispatches directly and no longer buffers.
     */
    private static boolean isLuaInitFinish = false;

    private void onLuaInitFinish() {
        // Setting the flag before the replay means any onEvent call from here on goes straight to
        // the delegate rather than into eventList.
        isLuaInitFinish = true;
        if (eventList.size() > 0) {
            for (Event event : eventList) {
                delegate.onEvent(CHANNEL, event.type, event.json.toString(), null);
            }
            eventList.clear();
        }
    }

    /**
     * Sends {"code": ret, "body": jsonData} for actionID; codes used here are 0 for success, -2
     * for cancellation and for a JSON error in getAppInstanceId, -3 for task failures and most
     * exceptions, and -4 when getAppInstanceId cannot start its request. asyncType is not included
     * in the payload.
     */
    private void onAsyncCallback(String asyncType, int actionID, int ret, JSONObject jsonData) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", ret);
            json.put("body", jsonData);
            delegate.onAsyncCallResult(CHANNEL, actionID, json.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps msg as the body, so a cancellation gives {"code":-2,"body":{"msg":"cancel"}}.
     */
    private void onAsyncCallbackFail(String asyncType, int actionID, int ret, String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg", msg);
            onAsyncCallback(asyncType, actionID, ret, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the messaging registration token; jsonStr and binData are not read. Once the task
     * ends, its success, failure or cancel listener sends the reply.
     */
    private void getToken(final String asyncType, final int actionID,
                          final String jsonStr, final byte[] binData) {
        try {
            OnSuccessListener successListener = new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    LogUtil.i(tag, "get token succ=" + s);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("token", s);
                        onAsyncCallback(asyncType, actionID, 0, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error while building the reply is answered with -3, the same code
                        // as a task failure.
                        onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
                    }
                }
            };

            OnFailureListener failListener = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
                }
            };

            OnCanceledListener canceListener = new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    onAsyncCallbackFail(asyncType, actionID, -2, "cancel");
                }
            };

            // Anything thrown while starting the request, such as when FirebaseApp has not been
            // started by CAST_INIT, is caught below and answered with -3.
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failListener)
                    .addOnCanceledListener(canceListener);
        } catch (Exception e) {
            LogUtil.e(tag, "getToken failed, exception:" + e.getMessage());
            onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
        }
    }

    /**
     * Fetches the Analytics app instance ID and answers with {"app_instance_id": id}; only success
     * and failure listeners are attached to the task.
     */
    private void getAppInstanceId(final String asyncType, final int actionID,
                                  final String jsonStr, final byte[] binData) {
        try {
            if (null == mFirebaseAnalytics) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getAppContext());
            }
            Task<String> resp = mFirebaseAnalytics.getAppInstanceId();
            resp.addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String id) {
                    LogUtil.i(tag, "get_instance_id: " + id);
                    try {
                        JSONObject json = new JSONObject();
                        json.put("app_instance_id", id);
                        onAsyncCallback(asyncType, actionID, 0, json);
                    } catch (JSONException e) {
                        // Here a JSON error is answered with -2, whereas getToken uses -3 for the
                        // same case.
                        onAsyncCallbackFail(asyncType, actionID, -2, e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            resp.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
                }
            });
        } catch (Exception e) {
            LogUtil.e(tag, "getFirebaseData failed, exception:" + e.getMessage());
            // Exceptions thrown before the task exists use -4, which sets them apart from task
            // failures reported as -3.
            onAsyncCallbackFail(asyncType, actionID, -4, e.getMessage());
        }
    }

    /**
     * Joins the three task listener interfaces so one object can be registered for success,
     * failure and cancellation of a Void topic task.
     */
    private interface TopicListener extends OnSuccessListener<Void>, OnFailureListener, OnCanceledListener {

    }

    /**
     * Expects jsonStr like {"topic": "news"}; malformed JSON or a missing topic key throws and is
     * answered with -3.
     */
    private void subscribeTopic(final String asyncType, final int actionID,
                                final String jsonStr, final byte[] binData) {
        try {
            TopicListener listener = new TopicListener() {
                @Override
                public void onCanceled() {
                    onAsyncCallbackFail(asyncType, actionID, -2, "cancel");
                }

                @Override
                public void onFailure(Exception e) {
                    onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
                }

                @Override
                public void onSuccess(Void aVoid) {
                    onAsyncCallback(asyncType, actionID, 0, new JSONObject());
                }
            };
            JSONObject json = new JSONObject(jsonStr);
            String topic = json.getString("topic");
            // Success replies with an empty body; the complete listener only logs and sends
            // nothing.
            FirebaseMessaging.getInstance()
                    .subscribeToTopic(topic)
                    .addOnSuccessListener(listener)
                    .addOnFailureListener(listener)
                    .addOnCanceledListener(listener)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> completeTask) {
                            LogUtil.i(tag, "subscribeTopic onComplete");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
        }
    }

    /**
     * Takes the same request shape as subscribeTopic, {"topic": ...}, with the same -3 answer for
     * bad input.
     */
    private void unsubscribeTopic(final String asyncType, final int actionID,
                                  final String jsonStr, final byte[] binData) {
        try {
            TopicListener listener = new TopicListener() {
                @Override
                public void onCanceled() {
                    // Cancellation replies with -2 and an empty body, without the "cancel" message
                    // that subscribeTopic sends.
                    onAsyncCallback(asyncType, actionID, -2, new JSONObject());
                }

                @Override
                public void onFailure(Exception e) {
                    onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
                }

                @Override
                public void onSuccess(Void aVoid) {
                    onAsyncCallback(asyncType, actionID, 0, new JSONObject());
                }
            };
            JSONObject json = new JSONObject(jsonStr);
            String topic = json.getString("topic");
            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic(topic)
                    .addOnSuccessListener(listener)
                    .addOnFailureListener(listener)
                    .addOnCanceledListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
            onAsyncCallbackFail(asyncType, actionID, -3, e.getMessage());
        }
    }

    /**
     * Routes by request name through an int code to the matching handler; an unknown name matches
     * no case, so no reply is ever sent for its actionID.
     */
    @Override
    public void jsonAsyncCall(final String asyncType, final int actionID,
                              final String jsonStr, final byte[] binData) {
        LogUtil.i(tag, "jsonAsyncCall: " + asyncType + " ,json: " + jsonStr);
        int type = -1;
        switch (asyncType) {
            case ASYNC_SUBSCRIBE_TOPIC:
                type = 1;
                break;
            case ASYNC_UNSUBSCRIBE_TOPIC:
                type = 2;
                break;
            case ASYNC_GET_TOKEN:
                type = 0;
                break;
            case ASYNC_GET_INSTANCE_ID:
                type = 3;
                break;
        }

        switch (type) {
            case 3:
                getAppInstanceId(asyncType, actionID, jsonStr, binData);
                break;
            case 0:
                getToken(asyncType, actionID, jsonStr, binData);
                break;
            case 1:
                subscribeTopic(asyncType, actionID, jsonStr, binData);
                break;
            case 2:
                unsubscribeTopic(asyncType, actionID, jsonStr, binData);
                break;
        }
    }

    @Override
    public String jsonSyncCall(String evt, String jsonStr, byte[] binData) {
        LogUtil.i(tag, "jsonSyncCall: " + evt + " ,json: " + jsonStr);
        int type = -1;
        switch (evt) {
            case SYNC_GET_SENDER_ID:
                type = 0;
                break;
            default:
                break;
        }
        switch (type) {
            case 0:
                JSONObject json = new JSONObject();
                try {
                    // An exception here, for example when FirebaseApp is not initialized, leaves
                    // json empty, so "{}" is returned without sender_id.
                    json.put("sender_id", FirebaseApp.getInstance().getOptions().getGcmSenderId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return json.toString();
            default:
                return null;
        }
    }

    /**
     * Logs an analytics event from {"event_name": ..., "params": {...}}; every param value becomes
     * a string, so {"event_name":"level_up","params":{"level":3}} logs level_up with level="3".
     */
    private void commitEvent(String json) {
        JSONObject jsonObj = toJson(json);
        String eventName = jsonObj.optString(LUA_KEY_EVENT_NAME);
        JSONObject params = jsonObj.optJSONObject(LUA_KEY_PARAMS);
        // Empty or unparsable input reaches this point as an empty object and is dropped here.
        if (TextUtils.isEmpty(eventName)) {
            LogUtil.e(tag, "commitEvent failed, event_name is empty!");
            return;
        }
        Bundle bundle;
        try {
            if (null == mFirebaseAnalytics) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getAppContext());
            }
            bundle = new Bundle();
            StringBuilder strParams = new StringBuilder();
            if (params != null && params.length() > 0) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.optString(key);
                    bundle.putString(key, value);
                    // Builds only the log text, for example "level:3,", with a trailing comma.
                    strParams.append(key).append(":").append(value).append(",");
                }
            }
            LogUtil.i(tag, "commit event:" + eventName + ", params:" + strParams.toString());
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            LogUtil.e(tag, "commitEvent failed, call firebase logEvent with exception:" + e.getMessage());
        }
    }

    /**
     * Never returns null: empty input and malformed JSON both yield an empty object.
     */
    private static JSONObject toJson(String json) {
        JSONObject jsonObj = new JSONObject();
        if (TextUtils.isEmpty(json)) {
            return jsonObj;
        }
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Dispatches one-way commands by name; unknown names are ignored and nothing goes back to the
     * caller.
     */
    @Override
    public void jsonCast(String evt, String json, byte[] binData) {
        LogUtil.i(tag, "jsonCast: " + evt + " ,json: " + json);
        int type = -1;
        switch (evt) {
            case CAST_INIT:
                type = 0;
                break;
            case CAST_LUA_INIT_FINISH:
                type = 1;
                break;
            case CAST_COMMIT_EVENT:
                type = 2;
                break;
            default:
                break;
        }

        switch (type) {
            case 0:
                setInit(json);
                break;
            case 1:
                onLuaInitFinish();
                break;
            case 2:
                // Without a break this falls into default, which only breaks.
                commitEvent(json);
            default:
                break;
        }
    }

    @Override
    public String getSDKName() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersionName() {
        // Fixed version string reported for this adapter.
        return "2.0.10";
    }
}
