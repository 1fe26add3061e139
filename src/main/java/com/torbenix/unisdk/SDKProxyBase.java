/*
 * Base for SDK adapters: init records the activity and init listener, then hands the config to the
 * subclass's vendorInit. The subclass reports success through onVendorInitSuccess, which passes
 * getSDKName to that stored listener. onCreate and onNewIntent replace the stored activity, so
 * getActivity and getAppContext follow the latest one. Both need init or onCreate to have run
 * first.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of the vendor adapters: keeps the activity and the init listener.
 */
public abstract class SDKProxyBase implements SDKProxyInterface {

    private Activity mActivity;
    private InitListener mInitListener;

    void init(Activity activity, JSONObject config, InitListener callback, SDKDelegate delegate) {
        mActivity = activity;
        mInitListener = callback;
        vendorInit(activity, config, callback, delegate);
    }

    protected abstract void vendorInit(Activity activity, JSONObject config, InitListener callback, SDKDelegate delegate);

    protected void onVendorInitSuccess() {
        mInitListener.onInitSuccess(getSDKName());
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getAppContext() {
        return mActivity.getApplicationContext();
    }

    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        mActivity = activity;
    }
}
