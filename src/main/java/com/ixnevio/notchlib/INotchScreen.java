package com.ixnevio.notchlib;

import android.graphics.Rect;

import java.util.List;

/**
 * Types of the notch (display cutout) helper.
 */
public interface INotchScreen {

    class NotchScreenInfo {
        public boolean hasNotch;
        public List<Rect> notchRects;
    }

    interface NotchScreenDetailInfoCallback {
        /** Size of the first notch in px and where it sits: "top", "bottom", "left" or "right". */
        void onDetailResult(NotchScreenInfo info, int notchWidth, int notchHeight, String notchLocation);
    }
}
