/*
 * Runs SDK start-up once the agreement check finishes. It reports event 100, initialises system
 * info, starts the proxy SDK's init, then sets up broadcasts, and the init outcome is reported as
 * event 101. The outcome is also passed to an InitListener, which may be set before or after init
 * completes. setInitListener and setInitResult therefore form a one-shot meeting point: whichever
 * side arrives second delivers the result and clears the stored state. isIniting blocks a second
 * run while one is pending.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.torbenix.ejoysdk.broadcast.BroadcastManager;
import com.torbenix.ejoysdk.export.SDKEventHandler;
import com.torbenix.ejoysdk.shortcut.EjoyShortcutManager;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.privacy.AgreementCheck;
import com.torbenix.unisdk.privacy.Checker;

import java.util.HashMap;
import java.util.Map;

public class EjoysdkInit {

	/**
	 * Outcome stored until a listener arrives; on failure errorCode is set to 0 by init.
	 */
	public static class InitResult {
		boolean isSucc;
		int errorCode;
		String errorMsg;
	}

	public interface InitListener {
		public void onSuccess();
		public void onFailure(int errorCode, String errorMsg);
	};
	private static final String TAG = "EjoysdkInit";
	private static boolean isIniting;
	private static InitListener initListener;
	private static InitResult initResult;

	/**
	 * If a result is already waiting, it is delivered at once and cleared along with isIniting;
	 * otherwise the listener is stored for setInitResult.
	 */
	static void setInitListener(InitListener listener) {
	    if (initResult != null) {
            if (initResult.isSucc) {
                listener.onSuccess();
            } else {
                listener.onFailure(EjoysdkInit.initResult.errorCode, EjoysdkInit.initResult.errorMsg);
            }
            initResult = null;
            isIniting = false;
        } else {
            initListener = listener;
        }
	}

	/**
	 * Mirror of setInitListener: a waiting listener is called once and cleared along with
	 * isIniting; otherwise the result is stored.
	 */
	private static void setInitResult(InitResult result) {
	    if (initListener != null) {
            if (result.isSucc) {
                initListener.onSuccess();
            } else {
                initListener.onFailure(result.errorCode, result.errorMsg);
            }
            initListener = null;
            isIniting = false;
        } else {
            initResult = result;
        }
    }

    static void init(Activity activity, SDKDelegate sdkDelegate, final SDKEventHandler sdkEventHandler) {
	    // When the shortcut manager reports that it stopped its VM activity, the guard is reset so
	    // that init can run again even if an earlier run is still marked pending.
	    if (EjoyShortcutManager.stopShortcutVMActivity(activity)) {
            Log.i(TAG, "hadClearSDKVM");
            isIniting = false;
        }

		if (isIniting) {
            Log.i(TAG, "ejoysdk isIniting return");
			return;
		}
		isIniting = true;

		AgreementCheck.getInstance().checkShowAgreement(activity, new Checker.CheckCallback() {
			@Override
			public void onFinish() {
				if (sdkEventHandler != null) {
					Map<String, Object> resultInfo = new HashMap<String, Object>();
					resultInfo.put("result", true);
					sdkEventHandler.onEvent(100, resultInfo);
				}

                Log.i(TAG, "ejoysdk utdid="+ EjoySysinfo.getUtdid());
                EjoySysinfo.init(activity);

                // The proxy callbacks fire later. In each of them setInitResult runs before the
                // event handler is told, so a listener that is already set hears first.
                SDKProxy.getInstance().init(activity, new com.torbenix.unisdk.InitListener() {
                    @Override
                    public void onInitSuccess(String desc) {
                        InitResult ret = new InitResult();
                        ret.isSucc = true;
                        setInitResult(ret);
                        if (sdkEventHandler != null) {
                            Map<String, Object> info = new HashMap<>();
                            info.put("result", true);
                            sdkEventHandler.onEvent(101, info);
                        }
                    }

                    @Override
                    public void onInitFailure(String retCode, String retMsg) {
                        InitResult ret = new InitResult();
                        ret.isSucc = false;
                        // retCode is not carried over; the code is fixed at 0 and only retMsg is
                        // kept. The event gets a msg key only when retMsg is non-empty.
                        ret.errorCode = 0;
                        ret.errorMsg = retMsg;
                        setInitResult(ret);
                        if (sdkEventHandler != null) {
                            Map<String, Object> info = new HashMap<>();
                            info.put("result", false);
                            if (!TextUtils.isEmpty(retMsg)) {
                                info.put("msg", retMsg);
                            }
                            sdkEventHandler.onEvent(101, info);
                        }
                    }
                }, sdkDelegate);
                // Runs as soon as the proxy init call returns, without waiting for its callbacks.
                BroadcastManager.getInstance().init(activity);
			}
		});
	}
}
