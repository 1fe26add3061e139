/*
 * Turns sensor angles from OrientationEventListener into four orientation constants. The callback
 * runs only when the bucket changes; mLast holds the last value reported.
 */
package com.torbenix.ejoysdk.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Reports the device's physical orientation from the sensors as ActivityInfo.SCREEN_ORIENTATION_*,
 * also while the activity is locked to one orientation. enable() and disable() may be repeated.
 */
public class ScreenOrientatedMonitor extends OrientationEventListener {

    public interface Callback {
        void orientationChange(int orientation);
    }

    private final Callback mCallback;
    /**
     * Starts as UNSPECIFIED, which no reading maps to, so the first valid angle is always
     * reported.
     */
    private int mLast = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public ScreenOrientatedMonitor(Context context, Callback callback) {
        super(context);
        mCallback = callback;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // Reported while the device lies near flat; ignoring it keeps the last orientation.
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int orientation;
        // Each range is 90 degrees wide and centred on 0, 90, 180 or 270: 44 is portrait, 100
        // reverse landscape, 300 landscape.
        if (degrees >= 315 || degrees < 45) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (degrees < 135) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (degrees < 225) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (orientation != mLast) {
            mLast = orientation;
            mCallback.orientationChange(orientation);
        }
    }
}
