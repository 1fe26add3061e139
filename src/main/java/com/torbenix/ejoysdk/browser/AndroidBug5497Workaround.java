/*
 * Watches global layout passes on the first child of the activity's content frame and turns
 * changes in the window's visible height into keyboard callbacks. The constructor registers the
 * listener and records the starting height. Each later layout pass recomputes the height, and only
 * a change leads to any callback. A change that comes with a rotation only updates the stored
 * orientation. Otherwise a smaller height reports keyboardShow and a larger one reports
 * keyboardHide, and keyboardMaybeChange follows every change; destroy unregisters the listener.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    public interface Callback {
        void keyboardMaybeChange(Rect visibleFrame, int height, int orientation);
        void keyboardShow(int height);
        void keyboardHide(int height);
    }

    /**
     * Keep the returned object, because destroy needs the listener reference it holds.
     */
    public static AndroidBug5497Workaround assistActivity(Activity act, Callback callback) {
        return new AndroidBug5497Workaround(act, callback);
    }

    private View mChildOfContent;
    /**
     * Visible frame height from the last change; each layout pass compares against it, so
     * unchanged passes do nothing.
     */
    private int usableHeightPrevious;
    private int currentOrientation;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    private AndroidBug5497Workaround(final Activity activity, final Callback callback) {
        currentOrientation = activity.getResources().getConfiguration().orientation;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // With no content frame the constructor returns before registering anything, so
        // mChildOfContent and listener stay null and destroy does nothing.
        if (content != null)
            mChildOfContent = content.getChildAt(0);
        else {
            return;
        }
        if(mChildOfContent != null) {
            listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent(activity, callback);
                }
            };
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            // Seeded after registration so the first layout pass stays silent unless the height
            // already differs.
            usableHeightPrevious = computeUsableHeight();
        }
    }

    public void destroy() {
        // removeOnGlobalLayoutListener is only available from API 16, so older devices skip the
        // removal.
        if (mChildOfContent != null && listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    private void possiblyResizeChildOfContent(Activity activity, Callback callback) {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            if (mChildOfContent != null) {
                mChildOfContent.requestLayout();
            }
            int orientation = activity.getResources().getConfiguration().orientation;
            // Rotation changes the visible height too; that pass just records the new orientation
            // with no show/hide callback, though keyboardMaybeChange below still fires.
            if (currentOrientation != orientation) { // 先处理屏幕转屏不要回调
                currentOrientation = orientation;
            } else {
                // 处理键盘显示或消失
                if (usableHeightNow < usableHeightPrevious) {
                    callback.keyboardShow(usableHeightNow);
                } else {
                    callback.keyboardHide(usableHeightNow);
                }
            }
            usableHeightPrevious = usableHeightNow;
            if(mChildOfContent != null) {
                final Rect rect = new Rect();
                mChildOfContent.getWindowVisibleDisplayFrame(rect);
                callback.keyboardMaybeChange(rect, usableHeightNow, orientation);
            }
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Height of the window's visible display frame, which shrinks when the keyboard covers
        // part of it; top 60 and bottom 1920 give 1860.
        return (r.bottom - r.top);
    }
}
