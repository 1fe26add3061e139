package com.ixnevio.notchlib;

/**
 * Types of the notch (display cutout) helper.
 */
public interface INotchScreen {

    class NotchScreenInfo {
        public boolean hasNotch;
    }

    interface NotchScreenDetailInfoCallback {
        /** Size of the first notch in px and where it sits: "top", "bottom", "left" or "right". */
        void onDetailResult(NotchScreenInfo info, int notchWidth, int notchHeight, String notchLocation);
    }
}
