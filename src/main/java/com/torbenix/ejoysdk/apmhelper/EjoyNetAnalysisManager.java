package com.torbenix.ejoysdk.apmhelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * Watches the default network through ConnectivityManager and reports each change of state.
 */
public class EjoyNetAnalysisManager {

    private static final String TAG = "EjoyNetAnalysisManager";

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mCallback;
    private EjoyNetStatus mLastStatus;

    public EjoyNetAnalysisManager(Context appContext) {
        mContext = appContext;
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized void register(final EjoyOnSdkListener listener) {
        unregister();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LogUtil.w(TAG, "network monitor needs API 24");
            return;
        }
        mLastStatus = checkNetworkStatus().getNetStatus();
        mCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                report(listener, checkNetworkStatus().getNetStatus());
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                report(listener, checkNetworkStatus().getNetStatus());
            }

            @Override
            public void onLost(Network network) {
                report(listener, EjoyNetStatus.NONE);
            }
        };
        mConnectivityManager.registerDefaultNetworkCallback(mCallback);
    }

    public synchronized void unregister() {
        if (mCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mCallback);
            mCallback = null;
        }
    }

    public EjoyNetworkInfo checkNetworkStatus() {
        int type = DeviceInfoUtil.getNetworkType(mContext);
        EjoyNetStatus status;
        if (type == DeviceInfoUtil.NETWORK_NONE) {
            status = EjoyNetStatus.NONE;
        } else if (type == DeviceInfoUtil.NETWORK_WIFI) {
            status = EjoyNetStatus.WIFI;
        } else if (type == DeviceInfoUtil.NETWORK_OTHER) {
            status = EjoyNetStatus.OTHER;
        } else {
            status = EjoyNetStatus.MOBILE;
        }
        return new EjoyNetworkInfo(status);
    }

    // only a change of state is reported
    private void report(EjoyOnSdkListener listener, EjoyNetStatus status) {
        synchronized (this) {
            if (status == mLastStatus) {
                return;
            }
            mLastStatus = status;
        }
        LogUtil.i(TAG, "network status " + status);
        listener.onNetworkStatusChanged(new EjoyNetworkInfo(status));
    }
}
