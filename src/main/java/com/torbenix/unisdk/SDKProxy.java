/*
 * Keeps one shared instance that holds the parsed config, the adapters keyed by getSDKName in
 * config order, each adapter's ability list, and the three listeners the host sets. getEjoysdkObj
 * parses and loads everything on its first call, so until init or onCreate runs, lookups find no
 * adapters. Lifecycle hooks that reach adapters fan out in load order. Login, pay and exit answer
 * through the stored listeners without any adapter, so the matching listener must be set first.
 * The json calls route by channel name to a single adapter.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torbenix.ejoysdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * UniSDK host layer: reads the SDK config from the manifest meta-data "ejoysdk" (JSON text), loads
 * the vendor adapters it lists under "unisdk" ({"name","class","abilities"}), and routes calls,
 * lifecycle events and listeners to them by channel name.
 */
public class SDKProxy {

    private static final String TAG = "SDKProxy";
    private static final String META_EJOYSDK = "ejoysdk";
    private static final SDKProxy sInstance = new SDKProxy();

    private JSONObject mEjoysdkObj;
    private final Map<String, SDKProxyBase> mAdapters = new LinkedHashMap<>();
    private final Map<String, JSONArray> mAbilities = new LinkedHashMap<>();
    private AuthListener mAuthListener;
    private PayListener mPayListener;
    private ExitListener mExitListener;

    public static SDKProxy getInstance() {
        return sInstance;
    }

    /**
     * Synchronized and lazy: the first call sets a non-null object before parsing, so a missing or
     * bad meta-data entry leaves an empty config and is not retried.
     */
    public synchronized JSONObject getEjoysdkObj(Context ctx) {
        if (mEjoysdkObj == null) {
            mEjoysdkObj = new JSONObject();
            try {
                ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.getString(META_EJOYSDK) != null) {
                    mEjoysdkObj = new JSONObject(info.metaData.getString(META_EJOYSDK));
                }
            } catch (PackageManager.NameNotFoundException | JSONException e) {
                LogUtil.e(TAG, "read meta-data " + META_EJOYSDK + " failed: " + e.getMessage());
            }
            // Adapters load only here, in the same call as the config, because later calls skip
            // this block.
            loadAdapters(mEjoysdkObj.optJSONArray("unisdk"));
        }
        return mEjoysdkObj;
    }

    private void loadAdapters(JSONArray list) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            try {
                // The named class needs a no-argument constructor and must be an SDKProxyBase; a
                // missing class, a failed cast or a non-object entry (null item) is logged and
                // that entry is skipped.
                SDKProxyBase adapter = (SDKProxyBase) Class.forName(item.getString("class")).newInstance();
                // A second entry with the same SDK name replaces the first adapter and its
                // abilities but keeps the original position in the order.
                mAdapters.put(adapter.getSDKName(), adapter);
                mAbilities.put(adapter.getSDKName(), item.optJSONArray("abilities"));
            } catch (Exception e) {
                LogUtil.e(TAG, "load adapter " + item + " failed: " + e);
            }
        }
    }

    /**
     * Inits every adapter; success is reported once all of them have succeeded, a failure at once.
     */
    public void init(Activity activity, final InitListener listener, SDKDelegate delegate) {
        JSONObject config = getEjoysdkObj(activity);
        if (mAdapters.isEmpty()) {
            listener.onInitSuccess("ALL");
            return;
        }
        // Countdown shared with the wrapper listener: with two adapters, two successes take it 2
        // to 1 to 0 and report "ALL" once.
        final int[] pending = {mAdapters.size()};
        InitListener each = new InitListener() {
            @Override
            public void onInitSuccess(String desc) {
                if (--pending[0] == 0) {
                    listener.onInitSuccess("ALL");
                }
            }

            @Override
            public void onInitFailure(String retCode, String retMsg) {
                // Set to -1 so later successes only move it further below zero, and success is not
                // reported after a failure.
                pending[0] = -1;
                listener.onInitFailure(retCode, retMsg);
            }
        };
        for (SDKProxyBase adapter : mAdapters.values()) {
            // Every adapter gets the same config and wrapper listener.
            adapter.init(activity, config, each, delegate);
        }
    }

    public void setAuthListener(Activity activity, AuthListener listener) {
        mAuthListener = listener;
    }

    public void setPayListener(Activity activity, PayListener listener) {
        mPayListener = listener;
    }

    public void setExitListener(Activity activity, ExitListener listener) {
        mExitListener = listener;
    }

    public void onCreate(Activity activity) {
        // Makes sure the adapters are loaded before the create event is passed to them.
        getEjoysdkObj(activity);
        for (SDKProxyBase adapter : mAdapters.values()) {
            adapter.onCreate(activity);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (SDKProxyBase adapter : mAdapters.values()) {
            adapter.onNewIntent(activity, intent);
        }
    }

    // The adapters have no hooks for these events.
    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * No adapter here offers an account, so a login is answered with a failure.
     */
    public void login(String channel, Activity activity, JSONObject params) {
        // Needs setAuthListener first; params come back as ext_params.
        mAuthListener.onLoginFailure(channel, AuthListener.AUTH_ERROR.FAILED, "login not supported by " + channel, params);
    }

    public void logout(String channel, Activity activity, JSONObject params) {
        // Logout needs no adapter and is reported straight back through the auth listener.
        mAuthListener.onLogout(channel, params);
    }

    public void pay(String channel, Activity activity, String orderId, JSONObject params) {
        // Needs setPayListener first; every order is answered FAILED, with the channel named in
        // the message.
        mPayListener.onFailure(channel, orderId, PayListener.PAY_ERROR.FAILED, "pay not supported by " + channel, params);
    }

    /**
     * No adapter here has an exit dialog of its own: exit is confirmed at once.
     */
    public void exit(String channel, Activity activity) {
        mExitListener.onExit(channel);
    }

    public void setPlayerInfo(String channel, Activity activity, String type, JSONObject params) {
        // Only logged; player info is not forwarded to adapters.
        LogUtil.i(TAG, "setPlayerInfo " + channel + " " + type + " " + params);
    }

    public Object getSDKInfos() {
        JSONArray infos = new JSONArray();
        // Adds one {"name","version"} entry for each loaded adapter, in load order.
        for (SDKProxyBase adapter : mAdapters.values()) {
            JSONObject info = new JSONObject();
            try {
                info.put("name", adapter.getSDKName());
                info.put("version", adapter.getSDKVersionName());
            } catch (JSONException ignored) {
            }
            infos.put(info);
        }
        return infos;
    }

    public SDKProxyInterface getSDKAdatper(String name) {
        // Returns null for an unknown name.
        return mAdapters.get(name);
    }

    public ArrayList<String> getSDKByAbility(String ability) {
        ArrayList<String> sdks = new ArrayList<>();
        for (Map.Entry<String, JSONArray> entry : mAbilities.entrySet()) {
            JSONArray abilities = entry.getValue();
            // Channels come back in load order; an ability listed twice for one channel adds that
            // channel twice.
            for (int i = 0; abilities != null && i < abilities.length(); i++) {
                if (ability.equals(abilities.optString(i))) {
                    sdks.add(entry.getKey());
                }
            }
        }
        return sdks;
    }

    public void jsonAsyncCall(String channel, String type, int cbid, String json, byte[] chunk) {
        SDKProxyBase adapter = mAdapters.get(channel);
        if (adapter != null) {
            // For an unknown channel this is only logged, so no result is sent for cbid from here.
            adapter.jsonAsyncCall(type, cbid, json, chunk);
        } else {
            LogUtil.w(TAG, "no adapter for " + channel);
        }
    }

    public String jsonSyncCall(String channel, String type, String json, byte[] chunk) {
        SDKProxyBase adapter = mAdapters.get(channel);
        // Null when no adapter has that channel name; otherwise whatever the adapter returns.
        return adapter == null ? null : adapter.jsonSyncCall(type, json, chunk);
    }

    public void jsonCast(String channel, String type, String json, byte[] chunk) {
        SDKProxyBase adapter = mAdapters.get(channel);
        if (adapter != null) {
            adapter.jsonCast(type, json, chunk);
        } else {
            LogUtil.w(TAG, "no adapter for " + channel);
        }
    }
}
