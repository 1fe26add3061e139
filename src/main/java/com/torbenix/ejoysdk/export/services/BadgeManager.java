/*
 * Forwards badge requests to functions in two Lua modules through the inherited handler, passing
 * the typed callback last, and each nested callback class unpacks the positional JSONArray reply.
 * The three manager callbacks call onResult only when element 0 is true; otherwise, or when
 * onResult throws, they reread the reply as [ok, code, message] for onFailure. The two notice
 * callbacks pass element 0 straight to onResult. Transport failures reach onFailure with the code
 * and message discarded in every callback. One consume overload is asynchronous on the manager
 * module, the other synchronous on the announcement module.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 红点管理
 */
public class BadgeManager extends Service {
    public BadgeManager(ISDK handler) {
        super(handler);
    }

    public void getBadgeTree(String appId, String userId, GetBadgeTreeCallback callback) {
        handler.invoke("badge.ejoysdk_badge_manager", "get_badge_tree",
                appId, userId, callback);
    }

    public void batchGetTree(JSONObject[] filter_list, BatchGetTreeCallback callback) {
        handler.invoke("badge.ejoysdk_badge_manager", "batch_get_tree",
                filter_list, callback);
    }

    public void consume(String appId, String deviceid, String recuese, BadgeManagerConsumeCallback callback) {
        handler.invoke("badge.ejoysdk_badge_manager", "consume",
                appId, deviceid, recuese, callback);
    }

    public void getNoticeBadgeTreeImm(String appId, String[] badgeIds, String deviceid, GetNoticeBadgeTreeImmCallback callback) {
        handler.invoke("badge.ejoysdk_badge_anns", "get_notice_badge_tree_imm",
                appId, badgeIds, deviceid, callback);
    }

    public void hasUnreadNotice(String appId, String[] badgeIds, String deviceid, HasUnreadNoticeCallback callback) {
        handler.invoke("badge.ejoysdk_badge_anns", "has_unread_notice",
                appId, badgeIds, deviceid, callback);
    }

    /**
     * The result is unboxed with booleanValue(), so a null result from syncInvoke throws
     * NullPointerException here.
     */
    public boolean consume(String appId, String deviceid) {
        return handler.syncInvoke("badge.ejoysdk_badge_anns", "consume", Boolean.class,
                appId, deviceid).booleanValue();
    }

    public static abstract class HasUnreadNoticeCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean hasUnreadNotice);

        public void onFailure() {
        }

        /**
         * optBoolean(0) yields false when element 0 is missing or not convertible to a boolean, so
         * an empty reply reads as no unread notice; an exception from onResult is swallowed and
         * onFailure is not called.
         */
        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optBoolean(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetNoticeBadgeTreeImmCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject obj);

        public void onFailure() {
        }

        /**
         * optJSONObject(0) passes null to onResult when element 0 is missing or is not a JSON
         * object.
         */
        public final void onSuccess(JSONArray ret) {
            try {
                onResult(ret.optJSONObject(0));
                return;
            } catch (Exception e) {
            }
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure();
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class GetBadgeTreeCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean ret, String errMsg);

        public void onFailure(boolean ret, int errCode, String errMsg) {
        }

        /**
         * Only a true element 0 reaches onResult, so its ret is always true. The failure path
         * reads element 1 as an int code and element 2 as a message, although success reads
         * element 1 as a string: [false, 404, "x"] gives onFailure(false, 404, "x"), and if
         * onResult throws on [true, "ok"] the fallthrough gives onFailure(true, 0, "").
         */
        public final void onSuccess(JSONArray argv) {
            try {
                boolean ret = argv.optBoolean(0);
                String errMsg = argv.optString(1);
                if (ret == true) {
                    onResult(ret, errMsg);
                    return;
                }
            } catch (Exception e) {
            }
            onFailure(argv.optBoolean(0), argv.optInt(1), argv.optString(2));
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure(false, 0, null);
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class BatchGetTreeCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean ret, JSONArray rds, JSONObject errMsg);

        public void onFailure(boolean ret, int errCode, String errMsg) {
        }

        public final void onSuccess(JSONArray argv) {
            try {
                boolean ret = argv.optBoolean(0);
                // rds is null when element 1 is not an array, and errMsg is null when element 2 is
                // not an object; on failure that same element 2 is read as a string instead.
                JSONArray rds = argv.optJSONArray(1);
                JSONObject errMsg = argv.optJSONObject(2);
                if (ret == true) {
                    onResult(ret, rds, errMsg);
                    return;
                }
            } catch (Exception e) {
            }
            onFailure(argv.optBoolean(0), argv.optInt(1), argv.optString(2));
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure(false, 0, null);
        }

        public final boolean isRetained() {
            return false;
        }
    }

    public static abstract class BadgeManagerConsumeCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean ret);

        public void onFailure(boolean ret, int errCode, String errMsg) {
        }

        /**
         * onResult is reached only with true; any other reply, e.g. [false, 3, "busy"], becomes
         * onFailure(false, 3, "busy").
         */
        public final void onSuccess(JSONArray argv) {
            try {
                boolean ret = argv.optBoolean(0);
                if (ret == true) {
                    onResult(ret);
                    return;
                }
            } catch (Exception e) {
            }
            onFailure(argv.optBoolean(0), argv.optInt(1), argv.optString(2));
        }

        public final void onFail(int errCode, String errMsg) {
            onFailure(false, 0, null);
        }

        public final boolean isRetained() {
            return false;
        }
    }
}
