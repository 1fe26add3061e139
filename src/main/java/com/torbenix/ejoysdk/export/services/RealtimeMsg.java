/*
 * Works with the chat.ejoysdk_realtime_msg module to receive real-time messages, mark them
 * received and fetch them. init and uninit take no arguments or callback. addRealtimeMsgListener
 * registers a callback per type that reports retained as true. setReceived and getRealtimeMsgs use
 * one-result callbacks that split replies into success and failure paths. Exceptions from onResult
 * are printed in every callback here.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeMsg extends Service {
    public RealtimeMsg(ISDK sdk) {
        super(sdk);
    }

    public void init() {
        handler.invoke("chat.ejoysdk_realtime_msg", "init");
    }

    public void uninit() {
        handler.invoke("chat.ejoysdk_realtime_msg", "uninit");
    }

    /**
     * Receives one message object per reply from element 0, which is null if absent.
     */
    public abstract static class AddRealtimeMsgListenerCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject msg);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return true;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                JSONObject msg = result.optJSONObject(0);
                onResult(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    public void addRealtimeMsgListener(String type, AddRealtimeMsgListenerCallback cb) {
        handler.invoke("chat.ejoysdk_realtime_msg", "add_callback", type, cb);
    }

    public abstract static class SetRealtimeMsgReceivedCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean success);
        public void onFailure(boolean success, int ret, String error) {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        /**
         * The success layout is [true] and the failure layout is [false, ret, error]. If onResult
         * throws, the exception is printed and onFailure is not called.
         */
        @Override public final void onSuccess(JSONArray result) {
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
            // Reached only when element 0 is not true. The return in the catch stops an exception
            // from onResult from also triggering onFailure, unlike Pay.GetProductInfosCallback.
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }
        @Override public final void onFail(int error, String msg) {
            // A failed call always uses the fixed values false, 0 and null, so ret 0 alone does
            // not identify the cause.
            onFailure(false, 0, null);
        }
    }

    public void setReceived(String id, SetRealtimeMsgReceivedCallback cb) {
        handler.invoke("chat.ejoysdk_realtime_msg", "set_received", id, cb);
    }

    public abstract static class GetRealtimeMsgsCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean success, JSONArray messages);
        public void onFailure(boolean success, int ret, String error) {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                boolean success = result.optBoolean(0);
                // Element 1 is read before the success test. On failure it holds the ret code, so
                // optJSONArray returns null there, and only the success branch uses it. E.g.
                // [true, [m1, m2]] gives onResult(true, [m1, m2]), and [false, 5, "e"] gives
                // onFailure(false, 5, "e").
                JSONArray messages = result.optJSONArray(1);
                if (success) {
                    onResult(success, messages);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            onFailure(result.optBoolean(0), result.optInt(1), result.optString(2));
        }
        @Override public final void onFail(int error, String msg) {
            onFailure(false, 0, null);
        }
    }

    public void getRealtimeMsgs(JSONObject params, GetRealtimeMsgsCallback cb) {
        handler.invoke("chat.ejoysdk_realtime_msg", "get_realtime_msgs", params, cb);
    }
}
