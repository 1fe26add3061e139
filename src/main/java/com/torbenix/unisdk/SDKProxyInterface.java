/*
 * Contract for a channel adapter: name and version, activity lifecycle hooks, and JSON calls by
 * type with binary data. These calls are asynchronous with an action ID, synchronous returning a
 * string, or one-way.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;

/**
 * A channel adapter of the UniSDK host layer.
 */
public interface SDKProxyInterface {

    String getSDKName();

    String getSDKVersionName();

    void onCreate(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void jsonAsyncCall(String type, int actionID, String json, byte[] binData);

    String jsonSyncCall(String type, String json, byte[] binData);

    void jsonCast(String type, String json, byte[] binData);
}
