package com.torbenix.unisdk.privacy;

import android.app.Activity;

import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * Gate before SDK init. No agreement page is configured in this host layer, so the check passes
 * at once; the SDK's own agreement page is shown by the Lua side.
 */
public class AgreementCheck {

    private static final String TAG = "AgreementCheck";
    private static final AgreementCheck sInstance = new AgreementCheck();

    private boolean mChecked = false;

    public static AgreementCheck getInstance() {
        return sInstance;
    }

    public void checkShowAgreement(Activity activity, Checker.CheckCallback callback) {
        mChecked = true;
        callback.onFinish();
    }

    public void check() {
        LogUtil.i(TAG, "agreement checked: " + mChecked);
    }
}
