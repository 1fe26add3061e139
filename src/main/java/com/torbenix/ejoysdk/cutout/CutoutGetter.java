/*
 * Describes the screen cutout as JSON for the game. A manual value stored by setManualCutoutInfo
 * is returned as it is. Otherwise getCutoutInfo gets the cutout from the decor view's root insets,
 * or, on Q and later when the window has no insets yet, from the display itself. It then fills in
 * the safe insets, the bounding rects and ScreenUtil's orientation.
 */
package com.torbenix.ejoysdk.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.torbenix.ejoysdk.cutout.utils.ScreenUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The display cutout (notch): the info the game set by hand, else what the window reports.
 */
public class CutoutGetter {

    private static final CutoutGetter sInstance = new CutoutGetter();

    /**
     * Guarded by this object's lock; once it is non-null it replaces the computed result entirely.
     */
    private JSONObject mManualInfo;

    public static CutoutGetter getInstance() {
        return sInstance;
    }

    public synchronized void setManualCutoutInfo(JSONObject cutoutInfo) {
        mManualInfo = cutoutInfo;
    }

    /** Keys "has_cutout", "safe_left/top/right/bottom" (px), "rects" and "orientation". */
    public JSONObject getCutoutInfo(Activity activity) {
        // Only the read of the manual value is locked; the window query below runs without the
        // lock.
        synchronized (this) {
            if (mManualInfo != null) {
                return mManualInfo;
            }
        }
        DisplayCutout cutout = null;
        // Below P the cutout stays null, so has_cutout is false, every safe inset is 0 and rects
        // is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                cutout = insets.getDisplayCutout();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the window is not laid out yet: the display's own cutout
                cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
            }
        }
        JSONObject info = new JSONObject();
        JSONArray rects = new JSONArray();
        JsonUtil.pubObject(info, "has_cutout", cutout != null);
        JsonUtil.pubObject(info, "safe_left", cutout != null ? cutout.getSafeInsetLeft() : 0);
        JsonUtil.pubObject(info, "safe_top", cutout != null ? cutout.getSafeInsetTop() : 0);
        JsonUtil.pubObject(info, "safe_right", cutout != null ? cutout.getSafeInsetRight() : 0);
        JsonUtil.pubObject(info, "safe_bottom", cutout != null ? cutout.getSafeInsetBottom() : 0);
        if (cutout != null) {
            for (Rect r : cutout.getBoundingRects()) {
                // Each rect becomes [left, top, right, bottom] in px, e.g. a centred notch could
                // give [400, 0, 680, 90].
                rects.put(new JSONArray().put(r.left).put(r.top).put(r.right).put(r.bottom));
            }
        }
        JsonUtil.pubObject(info, "rects", rects);
        JsonUtil.pubObject(info, "orientation", ScreenUtil.getOrientation(activity));
        return info;
    }
}
