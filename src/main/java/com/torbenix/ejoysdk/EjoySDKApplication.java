/*
 * Application class that, right after the base context is attached, installs the support MultiDex
 * through reflection, so the class needs no compile-time link to it.
 */
package com.torbenix.ejoysdk;

import android.content.Context;
import android.util.Log;

import com.torbenix.unisdk.firebase.VendorApplication;

import java.lang.reflect.Method;

public class EjoySDKApplication extends VendorApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            multiDexInstall(base);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * If the MultiDex class or method is missing, the exception is logged and startup continues.
     */
    private void multiDexInstall(Context context) {
        try {
            Class<?> multiDexClazz = Class.forName("android.support.multidex.MultiDex");
            Method install = multiDexClazz.getDeclaredMethod("install", Context.class);
            install.invoke(null, context);
        } catch (Exception e) {
            Log.w("EjoySDKApplication", "multiDexInstall error=" + e.getMessage());
        }
    }
}
