/*
 * Converts dp sizes to pixels and reads the screen size and the night-mode flag from the context's
 * current resources, so the results follow the configuration at the moment of the call.
 */
package com.torbenix.ejoysdk.scan.qrcode.core.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtil {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dp * getDisplayDensity(context) + 0.5f);
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isDarkMode(Context context) {
        // uiMode holds several bit fields; masking keeps only the night bits before comparing
        // them.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
