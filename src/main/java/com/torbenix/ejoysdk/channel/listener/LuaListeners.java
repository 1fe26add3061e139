/*
 * Turns listener replies into SDKCallbackHandler calls. Each annotated method takes a LuaResponse
 * and, by resp.succ, calls the handler's success or failure method. Proxy turns such a method into
 * an InvokeCallback by calling it through reflection. Proxy also reports itself retained, so
 * JavaChannel keeps it cached after successful replies and one registration receives repeated
 * events.
 */
package com.torbenix.ejoysdk.channel.listener;

import com.torbenix.ejoysdk.channel.Channel;
import com.torbenix.ejoysdk.export.SDKCallbackHandler;
import com.torbenix.ejoysdk.protocols.LuaResponse;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class LuaListeners {
    private SDKCallbackHandler mCallbackHandler;

    public LuaListeners(SDKCallbackHandler handler) {
        this.mCallbackHandler = handler;
    }


    /**
     * On success resp.data must be a JSONObject. Any other type throws ClassCastException, which
     * Proxy catches and prints.
     */
    @BindListener("acquire_listener")
    public void acquire_listener(LuaResponse resp) {
        if (resp.succ) {
            mCallbackHandler.onLoginSuccess((JSONObject) resp.data);
        } else {
            mCallbackHandler.onLoginFailed(resp.code, resp.msg);
        }
    }

    @BindListener("auth_listener")
    public void auth_listener(LuaResponse resp) {
        if (resp.succ) {
            mCallbackHandler.onEnterGameSuccess((JSONObject) resp.data);
        } else {
            mCallbackHandler.onEnterGameFail(resp.code, resp.msg);
        }
    }

    @BindListener("bind_listener")
    public void bind_listener(LuaResponse resp) {

    }

    @BindListener("logout_listener")
    public void logout_listener(LuaResponse resp) {
        if (resp.succ) {
            mCallbackHandler.onLogoutSuccess();
        } else {
            mCallbackHandler.onLogoutFailed(resp.code, resp.msg);
        }
    }

    @BindListener("exit_listener")
    public void exit_listener(LuaResponse resp) {
        if (resp.succ) {
            mCallbackHandler.onExitSuccess();
        } else {
            mCallbackHandler.onExitFail(resp.code, resp.msg);
        }
    }

    /**
     * Success expects a String. Failure expects a JSONObject holding code, msg, order_id and ext.
     * Missing keys give 0, empty strings and a null ext.
     */
    @BindListener("pay_listener")
    public void pay_listener(LuaResponse resp) {
        if (resp.succ) {
            mCallbackHandler.onPaySuccess((String) resp.data);
        } else {
            JSONObject extra = (JSONObject) resp.data;
            int code = extra.optInt("code");
            String msg = extra.optString("msg");
            String orderId = extra.optString("order_id");
            JSONObject ext = extra.optJSONObject("ext");
            mCallbackHandler.onPayFail(code, msg, orderId, ext);
        }
    }


    public static class Proxy extends Channel.InvokeCallback<LuaResponse> {
        private Object target;
        private Method invokeMethod;

        public Proxy(Object target, Method invokeMethod) {
            this.target = target;
            this.invokeMethod = invokeMethod;
        }

        @Override
        public void onResp(LuaResponse resp) {
            if (target != null && invokeMethod != null) {
                try {
                    // The method must take a single LuaResponse. Exceptions it throws arrive
                    // wrapped in InvocationTargetException and are printed here.
                    invokeMethod.invoke(target, resp);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        @Override
        public boolean isRetained() {
            return true;
        }
    }
}
