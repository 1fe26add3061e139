/*
 * Maps the default display's rotation to an ActivityInfo orientation, using the real screen size
 * to tell whether the device is naturally portrait.
 */
package com.torbenix.ejoysdk.cutout.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

public class ScreenUtil {

    /** The display's current orientation as ActivityInfo.SCREEN_ORIENTATION_*. */
    @SuppressWarnings("deprecation")
    public static int getOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // a phone is portrait at rotation 0, many tablets are landscape
        boolean naturalPortrait = turned ? dm.widthPixels > dm.heightPixels : dm.heightPixels >= dm.widthPixels;
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // ROTATION_0: a square display counts as naturally portrait here, since the test is
            // height >= width.
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
