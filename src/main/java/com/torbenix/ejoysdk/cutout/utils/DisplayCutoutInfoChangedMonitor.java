/*
 * Tells a Callback the screen orientation and the cutout safe inset of one side, picked by that
 * orientation. start registers for display changes on the main looper and runs one check straight
 * away. Each change reruns check, which reads ScreenUtil and CutoutGetter and calls updateView
 * only when the orientation or padding differs from the last report. mStarted guards start and
 * stop, so calling either twice does nothing.
 */
package com.torbenix.ejoysdk.cutout.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

import com.torbenix.ejoysdk.cutout.CutoutGetter;

import org.json.JSONObject;

/**
 * Watches the display (rotation) and reports the orientation with the cutout's safe padding on the
 * side it faces, at start and on every change. stop() may be repeated.
 */
public class DisplayCutoutInfoChangedMonitor implements DisplayManager.DisplayListener {

    public interface Callback {
        void updateView(int orientation, int cutoutSafePadding);
    }

    private final Activity mActivity;
    private final Callback mCallback;
    private final DisplayManager mDisplayManager;
    private boolean mStarted;
    /**
     * ScreenUtil returns only the four SCREEN_ORIENTATION constants, none equal to -2, so the
     * first check always reports.
     */
    private int mLastOrientation = -2;
    private int mLastPadding = -1;

    public DisplayCutoutInfoChangedMonitor(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        mDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // Display events arrive on the main thread; the first check in start runs on the caller's
        // thread.
        mDisplayManager.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
        check();
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        mDisplayManager.unregisterDisplayListener(this);
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // displayId is ignored, so a change on any display triggers a check.
        check();
    }

    private void check() {
        // A finishing activity gets no more updates, even while the listener is still registered.
        if (mActivity.isFinishing()) {
            return;
        }
        int orientation = ScreenUtil.getOrientation(mActivity);
        JSONObject info = CutoutGetter.getInstance().getCutoutInfo(mActivity);
        String side;
        // e.g. LANDSCAPE reports safe_left and REVERSE_LANDSCAPE safe_right; PORTRAIT falls to the
        // default and reports safe_top.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                side = "safe_left";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                side = "safe_right";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                side = "safe_bottom";
                break;
            default:
                side = "safe_top";
                break;
        }
        // optInt gives 0 when the key is absent, as it can be in a manual info object.
        int padding = info.optInt(side);
        if (orientation != mLastOrientation || padding != mLastPadding) {
            mLastOrientation = orientation;
            mLastPadding = padding;
            mCallback.updateView(orientation, padding);
        }
    }
}
