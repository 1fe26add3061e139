/*
 * Hosts the browser as a BrowserDialogFragment inside a blank activity. It either creates a fresh
 * fragment from url, injection and option extras or, for a show action, re-shows a cached fragment
 * found by webview_id. start stamps each launch with a random key held in a static field, and
 * onCreate rejects a create launch whose key is not the latest one. The option JSON sets the
 * screen orientation, and a BrowserOption parsed from the same text controls back-key handling.
 * Activity results are forwarded to the fragment; the other lifecycle callbacks only log.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.torbenix.ejoysdk.browser.BrowserDialogFragment;
import com.torbenix.ejoysdk.browser.BrowserOption;
import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.UUID;

import org.json.JSONObject;

public class EjoyWebViewActivity extends Activity {
    private static final String WEBVIEW_ID = "webview_id";
    static final String TAG = "EJOYSDK_WEB";
    private static final String KEY_RANDOM = "random-key";
    /**
     * Key from the most recent start call. Being static, it outlives activity instances within the
     * process, and only the newest launch passes the check in onCreate.
     */
    private static String tmpRandomKey;

    /**
     * With CLEAR_TOP plus SINGLE_TOP, if an instance already exists in the task, activities above
     * it are cleared and the intent goes to onNewIntent, which here only logs. The caller's bundle
     * is modified by adding the random key.
     */
    public static void start(Activity activity, Bundle bundle) {
        Intent it = new Intent();
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        it.setClassName(activity, EjoyWebViewActivity.class.getName());
        bundle.putString(KEY_RANDOM, tmpRandomKey = UUID.randomUUID().toString());
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    private BrowserDialogFragment mFragment;
    private BrowserOption mBrowserOption;

    /**
     * Works in three API ranges. Levels 16 to 18 hide the navigation and status bars with plain
     * flags; 19 and up use immersive layout flags plus translucent navigation; 28 and up also let
     * content draw into the short-edge display cutout.
     */
    public void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE;

            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ejoysdk_blank_layout);

        // Without extras neither a create nor a show request can be served, so the activity closes
        // at once.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        Bundle arguments;
        Boolean isShow = false;
        String actionType = getIntent().getExtras().getString("action_type", "create");
        String webViewId = getIntent().getExtras().getString(WEBVIEW_ID, "");
        String jsStr = getIntent().getExtras().getString("call_js_script", "");
        // A show needs both a non-empty webview_id and a cached fragment. If either is missing,
        // the launch is treated as a create and must then pass the url and key checks.
        if (webViewId != null && !"".equals(webViewId)) {
            mFragment = BrowserDialogFragment.getMultiBrowserFragmentCache().get(webViewId);
            isShow = mFragment != null && (actionType != null && "show".equalsIgnoreCase(actionType));
        }
        LogUtil.d(TAG, "onCreate type:" + actionType + ", isShow:" + isShow);
        String optionStr;
        if (isShow) {
            // Options come from the cached fragment's own arguments, so orientation and back-key
            // behaviour match its original creation, not this intent.
            arguments = mFragment.getArguments();
            optionStr = arguments.getString("option", "{}");
        } else {
            String url = getIntent().getExtras().getString("url");
            String reqKey = getIntent().getExtras().getString(KEY_RANDOM);
            // Rejects a launch with no url, with no key, or with a key other than the latest one,
            // e.g. an intent replayed after a newer start call.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(reqKey) || !reqKey.equals(tmpRandomKey)) {
                finish();
                return;
            }
            String injection = getIntent().getExtras().getString("injection", "{}");
            optionStr = getIntent().getExtras().getString("option", "{}");
            arguments = new Bundle();
            arguments.putString("url", url);
            arguments.putString("injection", injection);
            arguments.putString("option", optionStr);
        }

        // onBackPressed reads disableBackKeyPress from this object.
        mBrowserOption = new BrowserOption(optionStr);
        if (isShow) {
            // Re-shows the cached fragment and hands it the call_js_script extra.
            mFragment.show(getFragmentManager(), "Browser DialogFragment", jsStr);
        }

        try {
            JSONObject optionJson = new JSONObject(optionStr);
            LogUtil.d("ejoysdk", "ejoy web view activity parse injection ok");
            // 判断是否设置屏幕方向
            if (optionJson.has("screen_orientation")) {
                String screenOri = optionJson.getString("screen_orientation").toLowerCase();
                // Values are lowercased first. all and sensor follow the sensor; portrait and
                // landscape lock to that axis but allow either direction; any other value, or no
                // key, follows the activity underneath.
                if ("all".equals(screenOri) || "sensor".equals(screenOri)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else if ("portrait".equals(screenOri)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if ("landscape".equals(screenOri)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.d("EJOYSDK_WEB", "ejoy web view activity parse injection error " + optionStr);
        }

        hideBottomUIMenu();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Created after the window flags are set; mFragment then points to it so that activity
        // results reach it.
        if (!isShow) {
            BrowserDialogFragment f = new BrowserDialogFragment();
            f.setArguments(arguments);
            f.show(getFragmentManager(), "Browser DialogFragment");
            mFragment = f;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.i(TAG, "onStart");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult");
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.i(TAG, "onRestart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.i(TAG, "onStop");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.i(TAG, "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
    }

    @Override
    public void onBackPressed() {
        // When the option disables the back key, the press is dropped and the activity stays open.
        if (mBrowserOption.disableBackKeyPress) {
            LogUtil.d(TAG, "onBackPressed skip, for disableBackKeyPress is true");
        } else {
            super.onBackPressed();
        }
    }
}
