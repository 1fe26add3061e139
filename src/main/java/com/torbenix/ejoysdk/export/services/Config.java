/*
 * Reads and writes configuration values by key through calls to the native.modules.ejoysdk_config
 * module. Every typed getter sends the same get_config_orig_type request with only the key. The
 * type the caller gets is therefore chosen by which nested callback class it passes, and that
 * callback converts element 0 of the reply array. The setConfig overloads send set_config with the
 * key and value and take no callback, so confirming a write needs a separate getter call.
 */
package com.torbenix.ejoysdk.export.services;

import com.torbenix.ejoysdk.channel.callback.SdkCallback;
import com.torbenix.ejoysdk.lua.export.ISDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config extends Service {

    public Config(ISDK sdk) {
        super(sdk);
    }

    /**
     * The request is identical for all six getters, and only the callback class changes the result
     * type. A mismatched callback yields a default value such as null, false, 0 or NaN rather than
     * an error.
     */
    public void getConfigAsArray(String key, GetConfigAsArrayCallback cb) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, cb);
    }

    /**
     * Subclasses implement onResult, and onFailure is optional and empty by default. onSuccess,
     * onFail and isRetained are final, so every subclass unpacks replies the same way.
     */
    public abstract static class GetConfigAsArrayCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONArray value);
        public void onFailure() {}

        /**
         * Only element 0 of the reply is read. If onResult throws, the exception is caught and
         * discarded, and onFailure is not called; the other getter callbacks here behave the same
         * way.
         */
        @Override public final void onSuccess(JSONArray result) {
            try {
                // optJSONArray gives null when element 0 is absent or not an array, so onResult
                // must accept null.
                JSONArray value = result.optJSONArray(0);
                onResult(value);
            } catch (Exception e) {

            }
        }
        /**
         * The error code and message of the failed call are dropped, so subclasses only learn that
         * the request failed.
         */
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }

        @Override public final boolean isRetained() {
            return false;
        }
    }

    public void getConfigAsBool(String key, GetConfigAsBoolCallback cb) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, cb);
    }

    public abstract static class GetConfigAsBoolCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(boolean value);
        public void onFailure() {}

        @Override public final void onSuccess(JSONArray result) {
            try {
                // optBoolean accepts a Boolean or the strings true and false in any case. Anything
                // else, including a missing element, gives false, which cannot be told apart from
                // a stored false.
                boolean value = result.optBoolean(0);
                onResult(value);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }

        @Override public final boolean isRetained() {
            return false;
        }
    }

    public void getConfigAsFloat(String key, GetConfigAsFloatCallback cb) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, cb);
    }

    public abstract static class GetConfigAsFloatCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(float value);
        public void onFailure() {}

        @Override public final void onSuccess(JSONArray result) {
            try {
                // optDouble gives NaN for a missing or non-numeric element, and the cast keeps
                // NaN, so Float.isNaN detects it. Doubles beyond float range become infinity, and
                // precision drops, e.g. 0.1 becomes 0.1f.
                float value = (float)result.optDouble(0);
                onResult(value);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }

        @Override public final boolean isRetained() {
            return false;
        }
    }

    public void getConfigAsInt(String key, GetConfigAsIntCallback cb) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, cb);
    }

    public abstract static class GetConfigAsIntCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(int value);
        public void onFailure() {}

        @Override public final void onSuccess(JSONArray result) {
            try {
                // Numbers are truncated toward zero, e.g. 2.7 becomes 2, and numeric strings such
                // as "12" are parsed. A missing or unusable element gives 0.
                int value = result.optInt(0);
                onResult(value);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }

        @Override public final boolean isRetained() {
            return false;
        }
    }

    public void getConfigAsMap(String key, GetConfigAsMapCallback cb) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, cb);
    }

    public abstract static class GetConfigAsMapCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(JSONObject value);
        public void onFailure() {}

        @Override public final void onSuccess(JSONArray result) {
            try {
                // optJSONObject gives null when element 0 is missing or not an object.
                JSONObject value = result.optJSONObject(0);
                onResult(value);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }

        @Override public final boolean isRetained() {
            return false;
        }
    }

    public void getConfigAsString(String key, GetConfigAsStringCallback cb) {
        handler.invoke("native.modules.ejoysdk_config", "get_config_orig_type", key, cb);
    }

    public abstract static class GetConfigAsStringCallback extends SdkCallback<JSONArray> {
        public abstract void onResult(String value);
        public void onFailure() {}

        @Override public final void onSuccess(JSONArray result) {
            try {
                // Non-string values are turned into their string form, e.g. the number 5 becomes
                // "5".
                String value = result.optString(0);
                onResult(value);
            } catch (Exception e) {

            }
        }
        @Override public final void onFail(int error, String msg) {
            onFailure();
        }

        @Override public final boolean isRetained() {
            return false;
        }
    }

    /**
     * Each overload forwards the key and value unchanged and returns nothing, so no write result
     * or error reaches the caller.
     */
    public void setConfig(String key, boolean value) {
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, value);
    }

    public void setConfig(String key, int value) {
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, value);
    }

    public void setConfig(String key, float value) {
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, value);
    }

    public void setConfig(String key, String value) {
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, value);
    }

    public void setConfig(String key, JSONObject value) {
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, value);
    }

    public void setConfig(String key, JSONArray value) {
        handler.invoke("native.modules.ejoysdk_config", "set_config", key, value);
    }
}
