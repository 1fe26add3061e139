/*
 * Bridges an Android host activity, a Lua state driven through native calls, and the UniSDK proxy,
 * as one lazily created singleton. `init` (Lua host) or `initWithJS` (JS host) must run first.
 * They store the activity and the Lua callback handler, start file logging, register the UniSDK
 * listeners and load the metadata object. Lifecycle, URL, audio, network, fold and configuration
 * events are turned into JSON and passed to `onLuaCallback`. That call hands them to Lua at once
 * when `luaState` is nonzero, and otherwise parks them in two queues that the host drains with
 * `tick`. Every native Lua call goes through an `invokeEjoysdkJni*` wrapper. The wrapper prefers
 * an installed `IEjoysdkJniHandler` when it claims that method and falls back to the static
 * natives.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.androidcompact.EjoyLocalBroadcastCompat;
import com.torbenix.ejoysdk.apmhelper.EjoyNetAnalysisManager;
import com.torbenix.ejoysdk.apmhelper.EjoyNetStatus;
import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyOnSdkListener;
import com.torbenix.ejoysdk.cutout.CutoutGetter;
import com.torbenix.ejoysdk.ejoylog.EjoyLog;
import com.torbenix.ejoysdk.ejoylog.EjoyLogConfig;
import com.torbenix.ejoysdk.export.SDKEventHandler;
import com.torbenix.ejoysdk.foldable.WindowFoldStateMonitor;
import com.torbenix.ejoysdk.lua.LuaCallAdapter;
import com.torbenix.ejoysdk.lua.export.ISDK;
import com.torbenix.ejoysdk.push.LocalNotificationManager;
import com.torbenix.ejoysdk.res.EjoyRes;
import com.torbenix.ejoysdk.scan.qrcode.core.utils.DisplayUtil;
import com.torbenix.ejoysdk.utils.AudioMuteManager;
import com.torbenix.ejoysdk.utils.DeviceInfoUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.UIHandler;
import com.torbenix.ejoysdk.utils.queue.CircularFifoQueue;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.ExitListener;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.UserInfo;
import com.torbenix.unisdk.privacy.AgreementCheck;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoySDK {
  /**
   * Capacity given to `fixedSizeActionQueue`, the queue that holds lossable callbacks raised while
   * no Lua state exists.
   */
  private final static int QUEUE_SIZE_UNIMPORTANT_NOTIFY_QUEUE = 100;

  public static final String SDK_NAME = "EJOYSDK";
  public static final String INIT_PARAMS_SCRIPT = "init_params_script";
  /**
   * Each value is used as the cbid of one kind of APP_EVENT message, so Lua tells events apart by
   * this number rather than by the message type.
   */
  private static final int APP_AUDIO_MUTE_CHANGE = 11;
  private static final int APP_NETWORK_STATE_CHANGE = 10;
  private static final int APP_ON_CONFIGURATION_CHANGE = 3;
  private static final int APP_ON_BACK_PRESS = 2;
  private static final int APP_ON_STOP = 1;
  private static final int APP_ON_URL = 0;

  /**
   * Created at most once, by `initFoldMonitor`, and only when the metadata enables fold checks and
   * the device runs API R or newer. It stays null otherwise, so readers null-check it.
   */
  private WindowFoldStateMonitor foldStateMonitor;
  private static final String CHANNEL_ALL = "ALL";

  private static final String TAG = "EjoySDK";

  public static final String BUNDLE_EXTRA = "bundle_extra";
  public static final String REFERRER = "referrer";
  /**
   * Determine whether it is the first Task start from sdkvm
   */
  public static boolean firstTaskStartFromSDKVM = false;
  /**
   * Loaded from `SDKProxy` in both init paths. `initFoldMonitor` reads it without a null check, so
   * it must be set before that call.
   */
  private JSONObject metaData;
  private String mReferer;

  /**
   * Lua-host entry point without an event handler.
   */
  public void init(Activity ctx, LuaCallbackHandler luaCallbackHandler) {
    this.init(ctx, luaCallbackHandler, null);
  }

  private void runOnUiThread(Runnable r) {
    mActivity.runOnUiThread(r);
  }

  /**
   * Lua-host init. The host supplies the callback handler that Lua work is posted to. Everything
   * that touches `EjoysdkInit`, `SDKCall` (set to "lua" mode) and the UniSDK listeners runs inside
   * `runOnUiThread`. That block runs at once when called on the UI thread and is posted otherwise.
   * In the posted case `mLuaCallAdapter` stays null until it runs, which `invoke` and
   * `getLuaChannel` must tolerate.
   */
  public void init(Activity ctx, LuaCallbackHandler luaCallbackHandler, final SDKEventHandler eventHandler) {
    long st = System.currentTimeMillis();

    mActivity = ctx;
    mLuaCallbackHandler = luaCallbackHandler;

    metaData = SDKProxy.getInstance().getEjoysdkObj(ctx);

    // A logging setup failure is only printed, so the rest of init still runs.
    try {
      File logDir = mActivity.getApplication().getApplicationContext().getFilesDir();
      if (logDir != null) {
        EjoyLog.init(new EjoyLogConfig.Builder()
            .setPath(logDir.getAbsolutePath())
            .build());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        EjoysdkInit.init(mActivity, mDelegateImpl, eventHandler);
        SDKCall.getIntance().init("lua", mActivity);
        //UniSDK
        SDKProxy.getInstance().setAuthListener(mActivity, mAuthListener);
        SDKProxy.getInstance().setPayListener(mActivity, mPayListener);
        SDKProxy.getInstance().setExitListener(mActivity, mExitListener);
        mLuaCallAdapter = new LuaCallAdapter();
      }
    });
    // When the UI block was posted rather than run inline, this cost excludes it.
    long ed = System.currentTimeMillis();

    LogUtil.i(TAG, "init cost=" + (ed - st));

    // `mManager` is static, so repeated init calls in one process reuse the first manager and its
    // context.
    if (null == mManager) {
      Context context = mActivity.getApplication().getApplicationContext();
      mManager = new EjoyNetAnalysisManager(context);
    }

    // Snapshot of battery state at init, kept in a public field for later readers.
    launchBatteryInfo = DeviceInfoUtil.getBatteryInfo();

    initFoldMonitor(ctx);
  }

  /**
   * The shorter `initWithJS` overloads fill the missing arguments with null or false and end in
   * the eight-argument version.
   */
  public void initWithJS(Activity act, JSHandler jsHandler) {
    this.initWithJS(act, null, jsHandler, false);
  }

  public void initWithJS(Activity act, HashMap<String, String> params, JSHandler jsHandler) {
    this.initWithJS(act, params, jsHandler, false);
  }

  public void initWithJS(Activity act, HashMap<String, String> params, JSHandler jsHandler, boolean loadBuffer) {
    this.initWithJS(act, params, jsHandler, loadBuffer, null);
  }

  public void initWithJS(Activity act, HashMap<String, String> params, JSHandler jsHandler,
                         boolean loadBuffer, EjoysdkInit.InitListener listener) {
    this.initWithJS(act, params, jsHandler, loadBuffer, listener, null);
  }

  public void initWithJS(Activity act, HashMap<String, String> params, JSHandler jsHandler,
                         boolean loadBuffer, EjoysdkInit.InitListener listener, String LuaCodeDir) {
    this.initWithJS(act, params, jsHandler, loadBuffer, listener, LuaCodeDir, null);
  }
  public void initWithJS(Activity act, HashMap<String, String> params, JSHandler jsHandler, boolean loadBuffer,
                         EjoysdkInit.InitListener initListener, String luaCodeDir, SDKEventHandler eventHandler) {
    this.initWithJS(act, params, jsHandler, loadBuffer, initListener, luaCodeDir, eventHandler, null);
  }
  /**
   * JS-host init. Unlike `init`, it runs synchronously on the calling thread and puts `SDKCall` in
   * "js" mode. When no handler is given, it supplies a callback handler that posts to the UI
   * thread. Lua state creation is deferred to the `EjoysdkInit` success callback, so no Lua code
   * runs before native init reports success.
   */
  public void initWithJS(Activity act, final HashMap<String, String> params, JSHandler jsHandler,
                         final boolean loadBuffer,  final EjoysdkInit.InitListener initListener, final String LuaCodeDir,
                         final SDKEventHandler eventHandler, LuaCallbackHandler callbackHandler) {
    long st = System.currentTimeMillis();

    mActivity = act;

    metaData = SDKProxy.getInstance().getEjoysdkObj(act);

    // "js" mode must be set first, because the cast on the next line assumes `getSDKCall` now
    // returns a `JSCall`.
    SDKCall.getIntance().init("js", mActivity);
    ((JSCall) SDKCall.getIntance().getSDKCall()).setJSHandler(jsHandler);
    mLuaCallAdapter = new LuaCallAdapter();

    try {
      File logDir = mActivity.getApplication().getApplicationContext().getFilesDir();
      if (logDir != null) {
        EjoyLog.init(new EjoyLogConfig.Builder()
            .setPath(logDir.getAbsolutePath())
            .build());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (null != callbackHandler) {
      LogUtil.d(TAG, "use outside luaCallbackHandler2");
      mLuaCallbackHandler = callbackHandler;
    } else {
      LogUtil.d(TAG, "use mainthread luaCallbackHandler2");
      mLuaCallbackHandler = new LuaCallbackHandler() {
        @Override
        public void post(Runnable r) {
          runOnUiThread(r);
        }
      };
    }
    EjoysdkInit.init(mActivity, mDelegateImpl, eventHandler);
    // The success path builds a Lua state owned by this class, then forwards the result to the
    // caller's `initListener`. Failure is only forwarded.
    EjoysdkInit.setInitListener(new EjoysdkInit.InitListener() {
      @Override
      public void onSuccess() {
        boolean needInitLua = true;
        if (params != null) {
          // Only the exact string "false" skips Lua. A missing key, null, "0" or "FALSE" all leave
          // `needInitLua` true.
          needInitLua = !"false".equals(params.get("init_lua_state"));
        }
        if (needInitLua) {
          LogUtil.d(TAG, "init lua state begin");
          // A state of 0 with non-passive mode makes `luaInit` create a new native state and store
          // the handle in `luaState`.
          EjoySDK.getInstance().luaInit(0, false);
          // Both the loader and the params script go through `mLuaCallbackHandler.post`. With the
          // default UI-thread handler, the loader therefore runs before the params script.
          initLuaLoader(LuaCodeDir, loadBuffer);
          initParams(params);
        } else {
          LogUtil.d(TAG, "no need init lua, skip");
        }
        Log.d(TAG, "initWithJS all native onSuccess");
        if (initListener != null) {
          initListener.onSuccess();
        }
      }

      @Override
      public void onFailure(int code, String msg) {
        Log.d(TAG, "initWithJS all native onFailure, code:" + code + ", message:" + msg);
        if (initListener != null) {
          initListener.onFailure(code, msg);
        }
      }
    });
    //UniSDK
    SDKProxy.getInstance().setAuthListener(mActivity, mAuthListener);
    SDKProxy.getInstance().setPayListener(mActivity, mPayListener);
    SDKProxy.getInstance().setExitListener(mActivity, mExitListener);

    if (null == mManager) {
      Context context = mActivity.getApplication().getApplicationContext();
      mManager = new EjoyNetAnalysisManager(context);
    }

    launchBatteryInfo = DeviceInfoUtil.getBatteryInfo();

    initFoldMonitor(act);

    long ed = System.currentTimeMillis();

    LogUtil.i(TAG, "initWithJS cost=" + (ed - st));
  }

  /**
   * Runs the Lua code stored under `INIT_PARAMS_SCRIPT` once the loader has been queued. A null
   * map, a missing key or an empty string does nothing.
   */
  private void initParams(HashMap<String, String> params) {
    if (params == null) {
      return;
    }
    String paramsScript = params.get(INIT_PARAMS_SCRIPT);
    if (paramsScript != null && paramsScript.length() > 0) {
      LogUtil.i("do lua-script: " + paramsScript);
      doString(paramsScript);
    }
  }

  /**
   * Routes an incoming message to whichever call mode `SDKCall` is in. Any other call type drops
   * the message.
   */
  public void onJSMessage(String msg) {
    Call call = SDKCall.getIntance().getSDKCall();
    if (call instanceof JSCall) {
      ((JSCall) (call)).onJSMessage(msg);
    } else if(call instanceof LuaCall) {
      ((LuaCall) (call)).dispatchLuaMessage(msg);
    }
  }

  /**
   * Does nothing until `mLuaCallAdapter` exists. Exceptions from the adapter are printed and
   * swallowed, so callers never see them.
   */
  public void invoke(String channel, String name, Object... args) {
    if (null != mLuaCallAdapter) {
      try {
        mLuaCallAdapter.invoke(channel, name, args);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Initializes UniSDK and reports the result as an "init" event on channel ALL.
   * An optional "cutout_info" object in the params sets manual cutout info.
   */
  void initUnisdk(final JSONObject unisdkParam) {
    EjoysdkInit.init(mActivity, mDelegateImpl, null);
    EjoysdkInit.setInitListener(new EjoysdkInit.InitListener() {
      @Override
      public void onSuccess() {
        // The cutout info is applied before the success event is sent, so it is already set when
        // the init event goes out.
        if (unisdkParam != null) {
          JSONObject cutoutInfo = unisdkParam.optJSONObject("cutout_info");
          if (cutoutInfo != null) {
            CutoutGetter.getInstance().setManualCutoutInfo(cutoutInfo);
          }
        }

        JSONObject ret = new JSONObject();

        try {
          ret.put("succ", true);
          ret.put("channel", CHANNEL_ALL);
          SDKCall.getIntance().onUnisdkEvent(CHANNEL_ALL, "init", ret, null);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(int code, String msg) {
        JSONObject ret = new JSONObject();
        try {
          ret.put("succ", false);
          ret.put("channel", CHANNEL_ALL);
          ret.put("msg", msg);
          SDKCall.getIntance().onUnisdkEvent(CHANNEL_ALL, "init", ret, null);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * `passiveLuaState` nonzero means use that existing state. 0 means create one with
   * `invokeEjoysdkJniLuaNewState`. With `passiveManagerLuaState` true, the host owns the state:
   * the handle goes only into `mLuaPassiveState` and `luaState` is left unchanged. Queued
   * callbacks then reach Lua only through `tick`. Example: `luaInit(0,false)` creates and owns a
   * state, `luaInit(0,true)` logs an error and returns, and `luaInit(p,true)` adopts `p`.
   */
  public void luaInit(long passiveLuaState, boolean passiveManagerLuaState) {
    long st = System.currentTimeMillis();
    AssetManager assetManager = mActivity.getAssets();

    long mustUsedLuaState = passiveLuaState;
    if (passiveLuaState == 0) {
      if (passiveManagerLuaState) {
        Log.e(TAG, "luastate should be past in passive mode");
        return;
      }
      mustUsedLuaState = invokeEjoysdkJniLuaNewState();
    }

    if (passiveManagerLuaState) {
      // Re-adopting the same state only logs a warning; init still runs again.
      if (mLuaPassiveState == mustUsedLuaState && mLuaPassiveState != 0) {
        Log.w(TAG, "luaState has been set: " + mLuaPassiveState);
      }
      // Queued callbacks are discarded before the passive state is initialised, so none carry over
      // to it.
      clearLuaCallbackQueue();
      invokeEjoysdkJniInit(mustUsedLuaState, assetManager);
      mLuaPassiveState = mustUsedLuaState;
    } else {
      mLuaPassiveState = 0;
      // The native init result becomes `luaState`. From here on, `doString`, `doBuffer` and
      // `onLuaCallback` act immediately instead of queueing or refusing.
      luaState = invokeEjoysdkJniInit(mustUsedLuaState, assetManager);
      Log.d(TAG, "setup luaState: " +  luaState + "/" + mustUsedLuaState);
    }
    long ed = System.currentTimeMillis();

    LogUtil.i(TAG, "luaInit cost=" + (ed - st));

    // Runs after every successful `luaInit`, passive or not.
    AgreementCheck.getInstance().check();
  }

  /**
   * Closes only the state in `luaState`; a passive host-owned state is never closed here. Calling
   * it again is a no-op because `luaFree` zeroes the field.
   */
  public void luaClose() {
    if (luaState == 0) {
      LogUtil.d(TAG, "luaClose already closed, return");
      return;
    }
    invokeEjoysdkJniLuaClose(luaState);
    luaFree();
  }

  /**
   * Forgets the state without closing it natively and drops all queued callbacks. Later callbacks
   * queue again until a new `luaInit`.
   */
  public void luaFree() {
    clearLuaCallbackQueue();
    luaState = 0;
  }

  public long getLuaState() {
    return luaState;
  }

  /**
   * `actionQueue` is a concurrent queue. `fixedSizeActionQueue` is accessed only while
   * synchronized on itself, here and in `addActionToQueue` and `pollAction`.
   */
  private void clearLuaCallbackQueue() {
    if (actionQueue != null) {
      LogUtil.e(TAG, "clear lua callback queue");
      actionQueue.clear();
    }

    if (fixedSizeActionQueue != null) {
      synchronized (fixedSizeActionQueue) {
        LogUtil.e(TAG, "clear fixedSizeActionQueue:" + fixedSizeActionQueue.size());
        fixedSizeActionQueue.clear();
      }
    }
  }

  private static EjoySDK _gSDK = null;

  /**
   * Lazy singleton with double-checked creation under the class lock.
   */
  public static EjoySDK getInstance() {
    if (_gSDK == null) {
      synchronized (EjoySDK.class) {
        if (_gSDK == null) {
          _gSDK = new EjoySDK();
        }
      }
    }
    return _gSDK;
  }

  private EjoySDK() {
  }

  /**
   * Set by `init` or `initWithJS`. Most public methods dereference it, so they require init first.
   */
  private Activity mActivity = null;

  /**
   * Native handle of the Lua state this class owns. 0 means none: code is refused and callbacks
   * are queued.
   */
  private long luaState = 0;
  /**
   * Unbounded queue for ordinary callbacks raised while `luaState` is 0. `pollAction` drains it
   * before the bounded lossable queue.
   */
  private Queue<LuaCallbackAction> actionQueue = new ConcurrentLinkedQueue<>();
  private Queue<LuaCallbackAction> fixedSizeActionQueue = new CircularFifoQueue<>(QUEUE_SIZE_UNIMPORTANT_NOTIFY_QUEUE);
  private LuaCallbackHandler mLuaCallbackHandler;
  /**
   * Result of the most recent `doString` or `doBuffer`. It is written later, on the callback
   * handler's thread.
   */
  private String lastRet = "";
  /**
   * Shared accumulator updated by configuration and fold events. It is sent whole each time, so
   * keys set by one event persist into later ones.
   */
  private JSONObject configurations = new JSONObject();
  private LuaCallAdapter mLuaCallAdapter;
  private IEjoysdkJniHandler mEjoysdkJniHandler;

  /**
   * When `firstTaskStartFromSDKVM` is set, the activity finishes immediately only if all of these
   * hold: it is not the task root, the intent has the LAUNCHER category, the action is MAIN, and
   * FLAG_ACTIVITY_BROUGHT_TO_FRONT is set. Any other combination continues with normal setup.
   */
  public void onCreate(final Activity ctx) {
    Intent intent = ctx.getIntent();
    if (EjoySDK.firstTaskStartFromSDKVM) {
      Log.d(TAG, String.format("onCreate flag=0x%x", ctx.getIntent().getFlags()));
      String action = intent.getAction();
      if (ctx.isTaskRoot() || !intent.hasCategory(Intent.CATEGORY_LAUNCHER) || action == null
          || !action.equals(Intent.ACTION_MAIN) || (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
        // Normal logic
      } else {
        ctx.finish();
        return;
      }
    }

    // Reads the referrer before the UI block, so `getReferer` has it as soon as `onCreate`
    // returns.
    handleBundleExtraData(intent);

    ctx.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LocalNotificationManager.onCreate(ctx);

        SDKProxy.getInstance().onCreate(ctx);
        // A launch URL in the intent data is forwarded to Lua as an open-URL event.
        final Uri uri = ctx.getIntent().getData();
        if (null != uri) {
          String url = uri.toString();
          Log.d(TAG, url);
          handleOpenUrl(url);
        }
      }
    });

    // Wall-clock milliseconds of `onCreate`; stays 0 until it runs.
    launchTime = new Date().getTime();

    // Registered under `TAG`. Each ringer change sends an APP_AUDIO_MUTE_CHANGE event, and if
    // building the JSON fails the partly filled object is still sent.
    AudioMuteManager.getInstance().addAudioMuteChangeListener(TAG, new AudioMuteManager.AudioMuteChangeListener() {
      @Override
      public void onAudioMuteChanged(int ringerMode) {
        JSONObject data = new JSONObject();
        try {
          boolean isMute = AudioMuteManager.getInstance().isMute(ringerMode);
          data.put("type", "audioMuteChange");
          data.put("isMute", isMute);
          data.put("ringerMode", ringerMode);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        onLuaCallback(APP_EVENT, APP_AUDIO_MUTE_CHANGE, data, null);
      }
    });

    AudioMuteManager.getInstance().startListenOnCreate();
  }

  /**
   * Forwards to UniSDK, then tells Lua with an empty JSON body. This is queued if no state exists
   * yet.
   */
  public void onStop(Activity ctx) {
    SDKProxy.getInstance().onStop(ctx);
    onLuaCallback(APP_EVENT, APP_ON_STOP, "{}", null);
  }

  public void onDestroy(Activity ctx) {
    SDKProxy.getInstance().onDestroy(ctx);
    AudioMuteManager.getInstance().stopListenOnDestroy();
  }

  public void onResume(Activity ctx) {
    LocalNotificationManager.onResume();
    SDKProxy.getInstance().onResume(ctx);
  }

  public void onPause(Activity ctx) {
    LocalNotificationManager.onPause();
    SDKProxy.getInstance().onPause(ctx);
  }

  public void onStart(Activity ctx) {
    SDKProxy.getInstance().onStart(ctx);
  }

  public void onRestart(Activity ctx) {
    SDKProxy.getInstance().onRestart(ctx);
  }

  /**
   * The URL event is raised before the notification manager and UniSDK see the intent.
   */
  public void onNewIntent(final Activity ctx, Intent intent) {
    final Uri uri = intent.getData();
    if (null != uri) {
      String url = uri.toString();
      Log.d(TAG, url);
      handleOpenUrl(url);
    }
    LocalNotificationManager.onNewIntent(ctx, intent);
    //UniSDK
    SDKProxy.getInstance().onNewIntent(ctx, intent);
  }

  /**
   * The referrer sits in a nested bundle under `BUNDLE_EXTRA`. When the extras or that bundle are
   * missing, `mReferer` keeps its previous value rather than being cleared.
   */
  private void handleBundleExtraData(Intent intent) {
    if (intent == null || intent.getExtras() == null) {
      Log.d(TAG, "intent has no extra data");
      return;
    }

    Bundle bundleExtra = intent.getExtras().getBundle(BUNDLE_EXTRA);
    if (bundleExtra == null) {
      Log.d(TAG, "handle bundle extra data, bundle is null");
      return;
    }

    String referer = bundleExtra.getString(REFERRER);
    Log.d(TAG, "handle bundle extra data, read referer is " + referer);

    mReferer = referer;
  }

  public String getReferer() {
    return mReferer;
  }

  public static final String ACTION_CONFIG_CHANGED = "com.torbenix.ejoysdk.broadcast.configChanged";

  /**
   * UniSDK is told first. The Lua update is deferred through `UIHandler`, and it refreshes the
   * shared `configurations` before sending it. Width and height are the dp sizes converted to
   * pixels. Scale is `densityDpi / 160`, so 480 dpi gives 3.0. Any exception inside is swallowed,
   * but `invokeConfigurationsChanged` still sends whatever keys were set.
   */
  public void onConfigurationChanged(final Activity ctx, final Configuration newConfig) {
    SDKProxy.getInstance().onConfigurationChanged(ctx, newConfig);
    UIHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          configurations.put("width", DisplayUtil.dip2px(ctx, newConfig.screenWidthDp));
          configurations.put("height", DisplayUtil.dip2px(ctx, newConfig.screenHeightDp));
          configurations.put("is_dark", (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
          configurations.put("orientation", newConfig.orientation);
          // Fold keys are refreshed only while the fold sensor is awake; otherwise the last values
          // from the fold callback stay in the object.
          if (null != foldStateMonitor && foldStateMonitor.isSensorWakeup()) {
            configurations.put("fold_angle", foldStateMonitor.getFoldAngle());
            configurations.put("fold_state", foldStateMonitor.getDeviceState());
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configurations.put("scale", newConfig.densityDpi / 160.0f);
          } else {
            configurations.put("scale", DisplayUtil.getDisplayDensity(ctx));
          }

          Intent intent = new Intent();
          intent.putExtra("orientation", newConfig.orientation);
          intent.putExtra("width", DisplayUtil.dip2px(ctx, newConfig.screenWidthDp));
          intent.putExtra("height", DisplayUtil.dip2px(ctx, newConfig.screenHeightDp));
          intent.setAction(ACTION_CONFIG_CHANGED);

          // Other components in the app receive the new orientation and pixel size through this
          // local broadcast.
          EjoyLocalBroadcastCompat.sendBroadcast(ctx, intent);
        } catch (Exception e) {
        }
        invokeConfigurationsChanged(configurations);
      }
    }, 0);
  }

  public void onSaveInstanceState(Activity ctx, Bundle outState) {
    SDKProxy.getInstance().onSaveInstanceState(ctx, outState);
  }

  /**
   * The intent argument is ignored; Lua gets an empty-body back-press event.
   */
  public void onBackPress(Intent intent) {
    onLuaCallback(APP_EVENT, APP_ON_BACK_PRESS, "{}", null);
  }

  /**
   * Returns early when `resultCode` equals the permission request code, so UniSDK never sees that
   * result.
   */
  public void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
    if (resultCode == EjoyPermissionHelper.REQUEST_PERMISSION_CODE) {
      return;
    }

    //UniSDK
    SDKProxy.getInstance().onActivityResult(ctx, requestCode, resultCode, data);
  }

  /**
   * Because `doString` and `doBuffer` are asynchronous, this may still hold an earlier result. It
   * is "" before the first run.
   */
  public String getLastResult() {
    return lastRet;
  }

  /**
   * Asynchronous. The code runs on `mLuaCallbackHandler`, or on the UI thread when no handler is
   * set. `luaState` is read when the runnable runs, not when it is posted. With no state the code
   * is only logged and never run.
   */
  public void doString(final String luaCode) {
    if (luaState != 0) {
      if (mLuaCallbackHandler != null) {
        mLuaCallbackHandler.post(new Runnable() {
          @Override
          public void run() {
            lastRet = invokeEjoysdkJniNativeDoString(luaState, luaCode);
            LogUtil.i("doString, luaState:" + luaState + " ,lastRet: " + lastRet);
          }
        });
      } else {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            lastRet = invokeEjoysdkJniNativeDoString(luaState, luaCode);
            LogUtil.i("doString, luaState:" + luaState + " ,lastRet: " + lastRet);
          }
        });
      }

    } else {
      Log.e(TAG, "luaState == 0, luaCode=" + luaCode);
    }
  }

  /**
   * Same flow as `doString` for a byte chunk. The length passed to native is the whole array, and
   * `name` is the chunk name.
   */
  public void doBuffer(final byte[] luaCode, final String name) {
    if (luaState != 0) {
      if (mLuaCallbackHandler != null) {
        mLuaCallbackHandler.post(new Runnable() {
          @Override
          public void run() {
            lastRet = invokeEjoysdkJniNativeDoBuffer(luaState, luaCode, luaCode.length, name);
            LogUtil.i("doByteArray, luaState:" + luaState + " ,lastRet: " + lastRet);
          }
        });
      } else {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            lastRet = invokeEjoysdkJniNativeDoBuffer(luaState, luaCode, luaCode.length, name);
            LogUtil.i("doByteArray, luaState:" + luaState + " ,lastRet: " + lastRet);
          }
        });
      }

    } else {
      Log.e(TAG, "luaState == 0, luaCode=" + luaCode);
    }
  }

  public static void output(String msg) {
    LogUtil.i(TAG, msg);
  }

  /**
   * Points the Lua resource path at `LuaCodeDir`, reads the loader bytes and runs them as chunk
   * "ejoysdk_lua/ejoysdk_loader.lua". This only takes effect when `luaState` is already nonzero.
   */
  public void initLuaLoader(String LuaCodeDir, boolean useLuaBytes) {
    EjoyRes.updateLuaResAssetsPath(LuaCodeDir);
    final byte[] loader = EjoyRes.readLuaLoaderContent(mActivity);
    doBuffer(loader, RES_TYPE_EJOY_LUA + "/" + "ejoysdk_loader.lua");
  }

  public void initLuaLoader(boolean useLuaBytes) {
    this.initLuaLoader(null, useLuaBytes);
  }

  public Activity getCtx() {
    return mActivity;
  }

  private static final String APP_EVENT = "APP_EVENT";
  private static final String ADS_EVENT = "ADS_EVENT";

  /**
   * Serialises the body and delivers it as a non-lossable callback; `body` must not be null.
   */
  public void onLuaCallback(String msg_type, int cbid, JSONObject body, byte[] chunk) {
    onLuaCallback(msg_type, cbid, body.toString(), chunk);
  }

  /**
   * Like `onLuaCallback`, except that while no state exists the action goes into the bounded queue
   * instead of the unbounded one.
   */
  public void onLossableLuaCallback(String msg_type, int cbid, JSONObject body, byte[] chunk) {
    if (luaState == 0) {
      LuaCallbackAction action = new LuaCallbackAction(msg_type, cbid, body.toString(), chunk);
      addActionToQueue(action, true);
    } else {// invoke immediately
      onLuaCallbackWithInnerState(msg_type, cbid, body.toString(), chunk, true);
    }
  }

  /**
   * While `luaState` is 0 the callback is stored in `actionQueue` for `tick`. Otherwise it is sent
   * now, through the callback handler.
   */
  public void onLuaCallback(final String msg_type, final int cbid, final String msg, final byte[] chunk) {
    if (luaState == 0) {
      LuaCallbackAction action = new LuaCallbackAction(msg_type, cbid, msg, chunk);
      addActionToQueue(action, false);
    } else {// invoke immediately
      onLuaCallbackWithInnerState(msg_type, cbid, msg, chunk, false);
    }
  }

  /**
   * `isFixedSize` picks the bounded lossable queue; false picks the unbounded concurrent one.
   */
  private void addActionToQueue(LuaCallbackAction action, boolean isFixedSize) {
    if (!isFixedSize) {
      actionQueue.add(action);
    } else {
      synchronized (fixedSizeActionQueue) {
        fixedSizeActionQueue.offer(action);
      }
    }
  }

  /**
   * `luaState` is checked again inside the posted runnable. If the state was freed between post
   * and run, the callback is queued in its original queue instead of being sent to a zero handle.
   * Without a handler it is sent directly on the caller's thread.
   */
  private void onLuaCallbackWithInnerState(final String msg_type, final int cbid, final String msg, final byte[] chunk, final boolean isFixedSize) {
    if (mLuaCallbackHandler != null) {
      mLuaCallbackHandler.post(new Runnable() {
        @Override
        public void run() {
          if (luaState == 0) {
            LuaCallbackAction action = new LuaCallbackAction(msg_type, cbid, msg, chunk);
            addActionToQueue(action, isFixedSize);
          } else {
            invokeEjoysdkJniLuaCallback(luaState, msg_type, cbid, msg, chunk);
          }
        }
      });
    } else {
      invokeEjoysdkJniLuaCallback(luaState, msg_type, cbid, msg, chunk);
    }
  }

  /**
   * Used by `tick` with the host-supplied state, so no recheck of `luaState` is made here.
   */
  private void onLuaCallback(final long luaStatePtr, final String msg_type, final int cbid, final String msg, final byte[] chunk) {
    if (mLuaCallbackHandler != null) {
      mLuaCallbackHandler.post(new Runnable() {
        @Override
        public void run() {
          invokeEjoysdkJniLuaCallback(luaStatePtr, msg_type, cbid, msg, chunk);
        }
      });
    } else {
      invokeEjoysdkJniLuaCallback(luaStatePtr, msg_type, cbid, msg, chunk);
    }
  }

  /**
   * One pending callback: type, id, string body and optional binary chunk, held until `tick`
   * delivers it.
   */
  public class LuaCallbackAction {
    public String cb_type;
    public int cbid;
    public String msg;
    public byte[] chunk;

    public LuaCallbackAction(String cb_type, int cbid, String msg, byte[] chunk) {
      this.cb_type = cb_type;
      this.cbid = cbid;
      this.msg = msg;
      this.chunk = chunk;
    }
  }

  /**
   * The lossable queue is read only when the ordinary queue is empty. Lossable callbacks can
   * therefore wait behind any number of ordinary ones.
   */
  public LuaCallbackAction pollAction() {
    LuaCallbackAction action = actionQueue.poll();
    if (action == null) {
      synchronized (fixedSizeActionQueue) {
        action = fixedSizeActionQueue.poll();
      }
    }
    return action;
  }

  /**
   * With `fetchOne` true it delivers at most one action and returns true if one existed. With it
   * false it drains both queues and then returns false. For example, two queued actions with
   * `fetchOne` false are both posted, the third poll finds nothing, and the result is false.
   * Delivery goes to `paramState`, not `luaState`.
   */
  public boolean tick(long paramState, boolean fetchOne) {
    do {
      LuaCallbackAction action = pollAction();
      if (action == null) {
        return false;
      }
      onLuaCallback(paramState, action.cb_type, action.cbid, action.msg, action.chunk);
    } while (!fetchOne);
    return true;
  }

  /**
   * These natives are reached only through the `invokeEjoysdkJni*` wrappers below, which let a
   * handler replace each one.
   */
  private native static long ejoySDKinit(long paramState, AssetManager mgr);

  private native static void luaCallback(long paramState, String msg_type, int cbid, String msg, byte[] chunk);

  private native static void luaClose(long paramState);

  private native static String nativeDoString(long paramState, String luaCode);

  private native static String nativeDoBuffer(long paramState, byte[] luaCode, long length, String name);

  private native static long luaNewState();

  /**
   * Sends the URL to Lua as an APP_ON_URL event; it is queued when no state exists yet.
   */
  private void handleOpenUrl(String url) {
    JSONObject data = new JSONObject();
    try {
      data.put("type", "handleOpenUrl");
      data.put("url", url);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    onLuaCallback(APP_EVENT, APP_ON_URL, data, null);
  }

  /**
   * Static and created by the init paths; until then the network methods do nothing or return
   * null.
   */
  private volatile static EjoyNetAnalysisManager mManager = null;
  /**
   * Each network status change becomes an APP_NETWORK_STATE_CHANGE event carrying the status
   * value.
   */
  public void networkMonitorStart() {
    if (null != mManager) {
      mManager.register(new EjoyOnSdkListener() {
        @Override
        public void onNetworkStatusChanged(EjoyNetworkInfo ejoyNetInfo) {
          networkStateChange(ejoyNetInfo.getNetStatus());
        }
      });
    }
  }

  public void networkMonitorStop() {
    if (null != mManager) {
      mManager.unregister();
    }
  }

  /**
   * Returns null before init has created `mManager`.
   */
  public EjoyNetworkInfo getNetworkCurrentState() {
    EjoyNetworkInfo networkInfo = null;
    if (null != mManager) {
      networkInfo = mManager.checkNetworkStatus();
    }
    return networkInfo;
  }

  /**
   * May return null until the init block that creates the adapter has run.
   */
  public ISDK getLuaChannel() {
    return mLuaCallAdapter;
  }

  private void networkStateChange(EjoyNetStatus ejoyNetStatus) {
    JSONObject data = new JSONObject();
    try {
      data.put("type", "networkStateChange");
      data.put("state", ejoyNetStatus.getValue());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    onLuaCallback(APP_EVENT, APP_NETWORK_STATE_CHANGE, data, null);
  }

  /**
   * `launchTime` is set in `onCreate`; `launchBatteryInfo` is set by both init paths.
   */
  public long launchTime;
  public DeviceInfoUtil.BatteryInfo launchBatteryInfo;

  /**
   * Handle adopted by `luaInit` in passive mode. It is only used to warn when the same state is
   * adopted twice.
   */
  private long mLuaPassiveState = 0;
  /**
   * Read on every wrapper call, so installing or replacing the handler changes routing from the
   * next native call on. It must be set before `luaInit` to take over state creation.
   */
  public void setEjoysdkJniHandler(IEjoysdkJniHandler handler) {
    mEjoysdkJniHandler = handler;
  }

  /**
   * Lets a host replace individual native calls. Before each call, the wrapper asks
   * `isImplementJniMethod` with one of these method-name constants. Methods the handler declines
   * go to the built-in natives.
   */
  public interface IEjoysdkJniHandler {
    String METHOD_LUA_NEW_STATE = "luaNewState";
    String METHOD_LUA_CLOSE = "luaClose";
    String METHOD_LUA_CALLBACK = "luaCallback";

    String METHOD_LUA_NATIVE_DO_STRING = "nativeDoString";
    String METHOD_LUA_NATIVE_DO_BUFFER = "nativeDoBuffer";
    String METHOD_LUA_NATIVE_EJOYSDK_INIT = "ejoySDKinit";

    boolean isImplementJniMethod(String ejoysdkJniMethod);
    long luaNewState();
    void luaClose(long luaStatePtr);
    void luaCallback(long paramState, String msg_type, int cbid, String msg, byte[] chunk);
    String nativeDoString(long paramState, String luaCode);
    String nativeDoBuffer(long paramState, byte[] luaCode, long length, String name);
    long ejoySDKinit(long paramState, AssetManager mgr);
  }

  /**
   * Every wrapper below follows this pattern: the handler is used when present and it claims the
   * method name, and the built-in native is called otherwise.
   */
  private long invokeEjoysdkJniLuaNewState() {
    LogUtil.d(TAG, "invokeEjoysdkJniLuaNewState begin");
    if (mEjoysdkJniHandler != null && mEjoysdkJniHandler.isImplementJniMethod(IEjoysdkJniHandler.METHOD_LUA_NEW_STATE)) {
      LogUtil.d(TAG, "invokeEjoysdkJniLuaNewState call handler " + IEjoysdkJniHandler.METHOD_LUA_NEW_STATE);
      return mEjoysdkJniHandler.luaNewState();
    }
    LogUtil.d(TAG, "invokeEjoysdkJniLuaNewState call ejoysdk " + IEjoysdkJniHandler.METHOD_LUA_NEW_STATE);
    return luaNewState();
  }

  private void invokeEjoysdkJniLuaClose(long luaStatePtr) {
    LogUtil.d(TAG, "invokeEjoysdkJniLuaClose begin");
    if (mEjoysdkJniHandler != null && mEjoysdkJniHandler.isImplementJniMethod(IEjoysdkJniHandler.METHOD_LUA_CLOSE)) {
      LogUtil.d(TAG, "invokeEjoysdkJniLuaClose call handler " + IEjoysdkJniHandler.METHOD_LUA_CLOSE);
      mEjoysdkJniHandler.luaClose(luaStatePtr);
    } else {
      LogUtil.d(TAG, "invokeEjoysdkJniLuaClose call ejoysdk " + IEjoysdkJniHandler.METHOD_LUA_CLOSE);
      luaClose(luaStatePtr);
    }
  }

  private void invokeEjoysdkJniLuaCallback(long luaState, String cb_type, int cbid, String msg, byte[] chunk) {
    if (mEjoysdkJniHandler != null && mEjoysdkJniHandler.isImplementJniMethod(IEjoysdkJniHandler.METHOD_LUA_CALLBACK)) {
      mEjoysdkJniHandler.luaCallback(luaState, cb_type, cbid, msg, chunk);
    } else {
      luaCallback(luaState, cb_type, cbid, msg, chunk);
    }
  }

  private String invokeEjoysdkJniNativeDoString(long luaState, String luaCode) {
    if (mEjoysdkJniHandler != null && mEjoysdkJniHandler.isImplementJniMethod(IEjoysdkJniHandler.METHOD_LUA_NATIVE_DO_STRING)) {
      return mEjoysdkJniHandler.nativeDoString(luaState, luaCode);
    }
    return nativeDoString(luaState, luaCode);
  }

  private String invokeEjoysdkJniNativeDoBuffer(long luaState, byte[] bytes, long length,String name) {
    if (mEjoysdkJniHandler != null && mEjoysdkJniHandler.isImplementJniMethod(IEjoysdkJniHandler.METHOD_LUA_NATIVE_DO_BUFFER)) {
      return mEjoysdkJniHandler.nativeDoBuffer(luaState, bytes, length, name);
    }
    return nativeDoBuffer(luaState, bytes, length, name);
  }

  /**
   * In non-passive `luaInit` the returned handle becomes `luaState`; in passive mode it is
   * ignored.
   */
  private long invokeEjoysdkJniInit(long mustUsedLuaState, AssetManager assetManager) {
    LogUtil.d(TAG, "invokeEjoysdkJniInit begin");
    if (mEjoysdkJniHandler != null && mEjoysdkJniHandler.isImplementJniMethod(IEjoysdkJniHandler.METHOD_LUA_NATIVE_EJOYSDK_INIT)) {
      LogUtil.d(TAG, "invokeEjoysdkJniInit call handler " + IEjoysdkJniHandler.METHOD_LUA_NATIVE_EJOYSDK_INIT);
      return mEjoysdkJniHandler.ejoySDKinit(mustUsedLuaState, assetManager);
    }
    LogUtil.d(TAG, "invokeEjoysdkJniInit call ejoysdk " + IEjoysdkJniHandler.METHOD_LUA_NATIVE_EJOYSDK_INIT);
    return ejoySDKinit(mustUsedLuaState, assetManager);
  }

  private static final String RES_TYPE_EJOY_LUA = "ejoysdk_lua";

  public static final String META_KEY_ENABLE_FOLD_CHECK = "enable_fold_check";
  /**
   * Runs only when metadata sets `enable_fold_check` to true, only once, and only on API R or
   * newer. It seeds `configurations` with the current screen metrics, so the first fold event
   * already carries a full set. Each fold change then updates the angle and state and resends the
   * whole object.
   */
  private void initFoldMonitor(Activity ctx) {
    if (!metaData.optBoolean(META_KEY_ENABLE_FOLD_CHECK, false)) {
      return;
    }

    if (null != foldStateMonitor) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      try {
        configurations.put("width", DisplayUtil.getScreenWidth(ctx));
        configurations.put("height", DisplayUtil.getScreenHeight(ctx));
        configurations.put("is_dark", DisplayUtil.isDarkMode(ctx));
        configurations.put("orientation", ctx.getResources().getConfiguration().orientation);
        configurations.put("scale", DisplayUtil.getDisplayDensity(ctx));
      } catch (Exception e) {
        e.printStackTrace();
      }

      foldStateMonitor = new WindowFoldStateMonitor(ctx, new  WindowFoldStateMonitor.Callback() {
        @Override
        public void onStateChanged(int state, float degree) {
          try {
            configurations.put("fold_angle", degree);
            configurations.put("fold_state", state);
          } catch (Exception e) {
          }

          invokeConfigurationsChanged(configurations);
        }
      });
    }
  }

  /**
   * A null argument sends "{}". Any non-null argument sends the text of the shared
   * `configurations` field, whichever object was passed.
   */
  private void invokeConfigurationsChanged(JSONObject config) {
    onLuaCallback(APP_EVENT, APP_ON_CONFIGURATION_CHANGE, (config instanceof JSONObject) ? configurations.toString() : "{}", null);
  }

  /**
   * Bridges UniSDK delegate calls into `SDKCall`. The content string must parse as JSON; otherwise
   * the callback is dropped after printing the exception.
   */
  private SDKDelegate mDelegateImpl = new SDKDelegate() {
    @Override
    public void onAsyncCallResult(String asyncName, int stateCode, String stateContent, byte[] data) {
      try {
        SDKCall.getIntance().onUnisdkAsyncCallback("ASYNC_CALL",asyncName,String.valueOf(stateCode),new JSONObject(stateContent),data);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onEvent(String productCode, String eventType, String eventContent, byte[] data) {
      try {
        JSONObject jsonBody = new JSONObject(eventContent);
        JSONObject eventObj = new JSONObject();
        eventObj.put("channel", productCode);
        eventObj.put("type", eventType);
        eventObj.put("body", jsonBody);
        SDKCall.getIntance().onUnisdkEvent(productCode, "event", eventObj, data);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Login and switch results go to `SDKCall` as "login" or "switch" events under the user's
   * channel. A null `ext_params` is replaced with an empty object.
   */
  private AuthListener mAuthListener = new AuthListener() {
    @Override
    public void onLoginSuccess(UserInfo userInfo, JSONObject ext_params) {
      Log.d(TAG, "unisdk login success");
      JSONObject ret = new JSONObject();
      try {
        ret.put("succ", true);
        ret.put("channel", userInfo.channel);
        ret.put("channel_product_code", userInfo.channelProductCode);
        ret.put("user_id", userInfo.userId);
        ret.put("token", userInfo.token);
        ret.put("ext_params", ext_params == null ? new JSONObject() : ext_params);
        SDKCall.getIntance().onUnisdkEvent(userInfo.channel, "login", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onLoginFailure(String channel, AUTH_ERROR auth_error, String msg, JSONObject ext_params) {
      Log.d(TAG, "unisdk login failure");
      JSONObject ret = new JSONObject();
      try {
        ret.put("succ", false);
        ret.put("channel", channel);
        // Failure codes are the negated enum ordinal, so ordinal 3 is reported as -3 and ordinal 0
        // as 0.
        ret.put("code", -auth_error.ordinal());
        ret.put("msg", msg);
        ret.put("ext_params", ext_params == null ? new JSONObject() : ext_params);
        SDKCall.getIntance().onUnisdkEvent(channel, "login", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onLogout(String channel, JSONObject ext_params) {
      JSONObject ret = new JSONObject();
      try {
        ret.put("channel", channel);
        // Unlike the other handlers, a null `ext_params` is passed straight to `put`, and org.json
        // omits the key in that case.
        ret.put("ext_params", ext_params);
        SDKCall.getIntance().onUnisdkEvent(channel, "logout", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onSwitch(UserInfo userInfo, JSONObject ext_params) {
      Log.d(TAG, "unisdk switch success");
      JSONObject ret = new JSONObject();
      try {
        ret.put("succ", true);
        ret.put("channel", userInfo.channel);
        ret.put("channel_product_code", userInfo.channelProductCode);
        ret.put("user_id", userInfo.userId);
        ret.put("token", userInfo.token);
        ret.put("ext_params", ext_params == null ? new JSONObject() : ext_params);
        SDKCall.getIntance().onUnisdkEvent(userInfo.channel, "switch", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  private PayListener mPayListener = new PayListener() {
    @Override
    public void onSuccess(String channel, String orderId, JSONObject ext) {
      JSONObject ret = new JSONObject();
      try {
        ret.put("succ", true);
        ret.put("channel", channel);
        ret.put("order_id", orderId);
        ret.put("ext", ext == null ? new JSONObject() : ext);
        SDKCall.getIntance().onUnisdkEvent(channel, "pay", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onFailure(String channel, String orderId, PAY_ERROR pay_error, String msg, JSONObject ext) {
      JSONObject ret = new JSONObject();
      try {
        ret.put("succ", false);
        ret.put("channel", channel);
        ret.put("order_id", orderId);
        // Pay failures report the plain ordinal, not the negated one used for login failures.
        ret.put("code", pay_error.ordinal());
        ret.put("msg", msg);
        ret.put("ext", ext == null ? new JSONObject() : ext);
        SDKCall.getIntance().onUnisdkEvent(channel, "pay", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Both outcomes are reported as an "exit" event; `succ` tells confirmation (true) from cancel
   * (false).
   */
  private ExitListener mExitListener = new ExitListener() {
    @Override
    public void onExit(String channel) {
      try {
        JSONObject ret = new JSONObject();
        ret.put("channel", channel);
        ret.put("succ", true);
        SDKCall.getIntance().onUnisdkEvent(channel, "exit", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onCancel(String channel) {
      try {
        JSONObject ret = new JSONObject();
        ret.put("channel", channel);
        ret.put("succ", false);
        SDKCall.getIntance().onUnisdkEvent(channel, "exit", ret, null);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * These UniSDK calls use the stored activity, so they require init first.
   */
  public void login(String channel, JSONObject params) {
    SDKProxy.getInstance().login(channel, mActivity, params);
  }

  public void logout(String channel) {
    SDKProxy.getInstance().logout(channel, mActivity, null);
  }

  public void pay(String channel, String order_id, JSONObject params) {
    SDKProxy.getInstance().pay(channel, mActivity, order_id, params);
  }

  public void exit(String channel) {
    SDKProxy.getInstance().exit(channel, mActivity);
  }

  public void setPlayerInfo(String channel, String type, JSONObject params) {
    SDKProxy.getInstance().setPlayerInfo(channel, mActivity, type, params);
  }

  /**
   * Decodes bytes from native code as UTF-8. Malformed input does not throw here, because the
   * String constructor substitutes replacement characters. On an exception it logs the bytes when
   * under 1024 of them, or only the length otherwise, and returns null.
   */
  public static String convertCStringToJniSafeString(byte[] cstring) {
    try {
      return new String(cstring, "UTF-8");
    } catch (Exception e) {
      if (cstring.length < 1024 ) {
        Log.e(TAG, "Couldn't convert the jbyteArray to jstring input=" + Arrays.toString(cstring));
      } else {
        Log.e(TAG, "Couldn't convert the jbyteArray to jstring input.length=" + cstring.length);
      }
      e.printStackTrace();
    }
    return null;
  }
}
