package com.torbenix.ejoysdk.browser.floater.live;

import android.app.Activity;
import android.view.WindowManager;

import com.torbenix.ejoysdk.browser.floater.FloatBrowserWindow;

/**
 * Floating browser for a live stream (window_type "LIVE"): hardware accelerated for video, and it
 * keeps the screen on while it is shown.
 */
public class LiveFloatWindow extends FloatBrowserWindow {

    public LiveFloatWindow(Activity ctx) {
        super(ctx);
    }

    @Override
    protected WindowManager.LayoutParams initialWindowLayoutParms() {
        WindowManager.LayoutParams lp = super.initialWindowLayoutParms();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        return lp;
    }
}
