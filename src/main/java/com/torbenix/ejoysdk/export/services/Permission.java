/*
 * Wraps permission queries, prompts and dialogs in the ejoysdk module, each sent as a Permission.*
 * call. Most requests take a one-result callback that reads typed values from fixed positions in
 * the reply array and reports retained as false. checkPermission instead takes a
 * CheckPermissionListener. That listener is a map holding two callbacks, under the keys onDeny and
 * onGrant, both reporting retained as true, and the whole map is the call argument. openSetting
 * and settingDialog pass their arguments and take no callback.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Permission extends Service {

    public Permission(ISDK sdk) {
        super(sdk);
    }

    /**
     * Being a raw HashMap, the listener itself is the argument that checkPermission sends. Its two
     * callbacks are the values under the string keys onDeny and onGrant, added in the constructor,
     * so a listener is complete as soon as it is created.
     */
    public abstract static class CheckPermissionListener extends HashMap {
        public CheckPermissionListener() {

            // Each anonymous callback forwards to the enclosing listener through
            // CheckPermissionListener.this. The subclass therefore only implements onDeny and
            // onGrant and never sees the reply array.
            put("onDeny", new OnDeny() {
                @Override
                public void onResult() {
                    CheckPermissionListener.this.onDeny();
                }
            });
            put("onGrant", new OnGrant() {
                @Override
                public void onResult() {
                    CheckPermissionListener.this.onGrant();
                }
            });
        }
        public abstract void onDeny();
        public abstract void onGrant();
    }

    public void checkPermission(JSONObject config, CheckPermissionListener listener) {
        handler.invoke("ejoysdk", "Permission.checkPermission", config, listener);
    }

    /**
     * Ignores the reply content, so onSuccess only signals that the event happened. It reports
     * retained as true, unlike the result callbacks below it.
     */
    public abstract static class OnDeny extends SdkCallback<JSONArray> {
        public abstract void onResult();
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return true;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                onResult();
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    /**
     * Same shape as OnDeny; the two differ only in the map key under which CheckPermissionListener
     * stores them.
     */
    public abstract static class OnGrant extends SdkCallback<JSONArray> {
        public abstract void onResult();
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return true;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                onResult();
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    /**
     * Element 0 is read as the granted flag, and element 1 as an object of extra data that is null
     * if absent. An exception from onResult is discarded and onFailure is not called. The V2 and
     * V3 callbacks unpack replies the same way.
     */
    public abstract static class DetectPermissionCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean granted, JSONObject data);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                boolean granted = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                onResult(granted, data);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    /**
     * The permission is sent as a single string, and the reply has the same layout as the one
     * CheckPermissionV2Callback reads.
     */
    public void detectPermission(String permission, DetectPermissionCallback cb) {
        handler.invoke("ejoysdk", "Permission.detect_permission", permission, cb);
    }

    public abstract static class CheckPermissionV2Callback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean granted, JSONObject data);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                boolean granted = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                onResult(granted, data);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    public void checkPermissionV2(String permission, CheckPermissionV2Callback cb) {
        handler.invoke("ejoysdk", "Permission.check_permission_v2", permission, cb);
    }

    public abstract static class CheckPermissionV3Callback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean granted, JSONObject data);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                boolean granted = result.optBoolean(0);
                JSONObject data = result.optJSONObject(1);
                onResult(granted, data);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    /**
     * Unlike detectPermission and checkPermissionV2, this takes a JSONObject config rather than a
     * permission string.
     */
    public void checkPermissionV3(JSONObject config, CheckPermissionV3Callback cb) {
        handler.invoke("ejoysdk", "Permission.check_permission_v3", config, cb);
    }

    /**
     * Takes no callback, so the caller is not told whether the call succeeded.
     */
    public void openSetting() {
        handler.invoke("ejoysdk", "Permission.openSetting");
    }

    public abstract static class AsyncGetRequestedPermissionsCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject permissions);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                // optJSONObject gives null when the reply holds no object at element 0.
                JSONObject permissions = result.optJSONObject(0);
                onResult(permissions);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    public void asyncGetRequestedPermissions(AsyncGetRequestedPermissionsCallback cb) {
        handler.invoke("ejoysdk", "Permission.async_get_requested_permissions", cb);
    }

    public abstract static class AsyncSupportComplianceCheckCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean supported);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                // A missing or non-boolean element 0 reads as false, the same as an explicit false
                // answer.
                boolean supported = result.optBoolean(0);
                onResult(supported);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    public void asyncSupportComplianceCheck(AsyncSupportComplianceCheckCallback cb) {
        handler.invoke("ejoysdk", "Permission.async_support_compliance_check", cb);
    }

    public abstract static class PermissionAsyncGetDescCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray descriptions);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                JSONArray descriptions = result.optJSONArray(0);
                onResult(descriptions);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    /**
     * Permissions go out as one string, while the descriptions come back as an array in element 0,
     * which is null if missing.
     */
    public void asyncGetDesc(String permissions, PermissionAsyncGetDescCallback cb) {
        handler.invoke("ejoysdk", "Permission.async_get_desc", permissions, cb);
    }

    public abstract static class ShowUsageDialogCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(int result);
        public void onFailure() {}

        @Override
        public final boolean isRetained() {
            return false;
        }

        @Override public final void onSuccess(JSONArray result) {
            try {
                // A missing or non-numeric element 0 gives 0, which the caller cannot tell from a
                // real 0 code.
                int result_code = result.optInt(0);
                onResult(result_code);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }
    }

    public void showUsageDialog(JSONObject permissions, ShowUsageDialogCallback cb) {
        handler.invoke("ejoysdk", "Permission.show_usage_dialog", permissions, cb);
    }

    /**
     * Sends the app name and permissions with no callback, so nothing is reported back.
     */
    public void settingDialog(String app_name, JSONObject permissions) {
        handler.invoke("ejoysdk", "Permission.setting_dialog", app_name, permissions);
    }

}
