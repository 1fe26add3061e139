package com.torbenix.ejoysdk.grant;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.ArrayList;

/**
 * Translucent activity that asks the system for the permissions GrantManager put in its intent
 * and hands the answer back to GrantManager under the same request code.
 */
public class GrantActivity extends Activity {
    private static final String TAG = "GrantActivity";

    private String[] mPermissions;
    private int mRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> list = getIntent().getStringArrayListExtra(GrantManager.REQUEST_PREMISSIONS);
        mPermissions = list.toArray(new String[0]);
        mRequestCode = getIntent().getIntExtra(GrantManager.REQUEST_CODE, 0);
        // The system keeps a running request across a recreation.
        if (savedInstanceState != null) {
            return;
        }

        // "notification" is a runtime permission only from Android 13 on.
        String[] asked = mPermissions.clone();
        for (int i = 0; i < asked.length; i++) {
            if ("notification".equals(asked[i]) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                asked[i] = Manifest.permission.POST_NOTIFICATIONS;
            }
        }
        LogUtil.d(TAG, "request " + list + " code " + mRequestCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(asked, mRequestCode);
        } else {
            // Before 6.0 there is no dialog: the install-time state is the answer.
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                results[i] = checkPermission(asked[i], Process.myPid(), Process.myUid());
            }
            onRequestPermissionsResult(mRequestCode, asked, results);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reported under the names asked for, also when the request was interrupted and the system
        // gives back empty arrays.
        GrantManager.onRequestPermissionsResult(this, requestCode, mPermissions, grantResults);
        finish();
    }
}
