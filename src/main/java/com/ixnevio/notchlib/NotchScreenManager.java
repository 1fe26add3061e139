package com.ixnevio.notchlib;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Display cutout support through the platform API (Android P and later); older systems report no notch.
 */
public class NotchScreenManager {
    private static final NotchScreenManager sInstance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return sInstance;
    }

    /** Lets the window draw into the cutout area. */
    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    /** Answers once the decor view is attached and its insets are known. */
    public void getNotchDetailInfo(Activity activity, final INotchScreen.NotchScreenDetailInfoCallback callback) {
        final View decor = activity.getWindow().getDecorView();
        decor.post(new Runnable() {
            @Override
            public void run() {
                INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
                DisplayCutout cutout = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowInsets insets = decor.getRootWindowInsets();
                    cutout = insets == null ? null : insets.getDisplayCutout();
                }
                if (cutout == null || cutout.getBoundingRects().isEmpty()) {
                    callback.onDetailResult(info, 0, 0, "");
                    return;
                }
                info.hasNotch = true;
                Rect rect = cutout.getBoundingRects().get(0);
                String location = cutout.getSafeInsetTop() > 0 ? "top"
                        : cutout.getSafeInsetBottom() > 0 ? "bottom"
                        : cutout.getSafeInsetLeft() > 0 ? "left" : "right";
                callback.onDetailResult(info, rect.width(), rect.height(), location);
            }
        });
    }
}
