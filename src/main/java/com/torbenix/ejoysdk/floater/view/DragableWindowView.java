/*
 * Turns touches on a floating window into drag callbacks and taps. onInterceptTouchEvent sees each
 * event first: ACTION_DOWN records the raw finger position and its offset from the window's layout
 * position. The first ACTION_MOVE past the threshold starts a drag and takes the gesture from the
 * children. From then on onTouchEvent passes window positions to the DragListener as moving,
 * dropped or cancelled, while an ACTION_UP that never became a drag becomes a click on this view.
 */
package com.torbenix.ejoysdk.floater.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbenix.ejoysdk.floater.interfaces.drag.DragListener;

public class DragableWindowView extends FrameLayout{

    /**
     * Threshold in raw pixels on either axis; a finger that drifts 10 px or less on both axes
     * still counts as a tap.
     */
    private static final int MIN_MOVE_DISTANCE = 10;
    private DragListener mDragListener = null;

    private boolean mDragging = false;
    private boolean mTouchIntercepted = false;

    /**
     * Finger position minus the window's layout x and y at ACTION_DOWN; subtracting it from later
     * raw positions gives the window position that keeps the finger on the same spot.
     */
    private float mDownOffsetX;
    private float mDownOffsetY;
    private float mDownX;
    private float mDownY;
    private float mOriginX;
    private float mOriginY;
    /**
     * Gates only the start of a drag: with it false, a long move is still intercepted from the
     * children, but no drag begins, so onTouchEvent falls back to the default handling.
     */
    private boolean mDragable = true;

    public DragableWindowView(Context context) {
        super(context);
        setClickable(true);
    }

    public void setDragListener(DragListener listener){
        mDragListener = listener;
    }

    public void setDragable(boolean dragable){
        mDragable = dragable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Raw screen coordinates are used because the window itself moves under the finger during
        // a drag, which would shift view-local ones.
        mOriginX = ev.getRawX();
        mOriginY = ev.getRawY();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                mDownX = mOriginX;
                mDownY = mOriginY;
                mDragging = false;
                mTouchIntercepted = false;
                updateDownOffset(mDownX, mDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchIntercepted = needUpdatePosition();
                // mDragging makes onDragStart fire once per gesture, even though later MOVE events
                // keep passing the threshold.
                if (mTouchIntercepted && !mDragging && mDragable){
                    onDragStart(mOriginX, mOriginY);
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) onDragCancel(mOriginX, mOriginY);
                mTouchIntercepted = false;
                mDragging = false;
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that never crossed the threshold counts as a tap on this window.
                if (!mDragging) callOnClick();
                else mTouchIntercepted = needUpdatePosition();
                break;
        }

        // Once this returns true, the children get ACTION_CANCEL and the rest of the gesture goes
        // to onTouchEvent.
        return mTouchIntercepted | super.onInterceptTouchEvent(ev);
    }

    private boolean needUpdatePosition(){
        // Example: down at (100, 100), now at (108, 112) gives 8 and 12; 12 is over 10, so the
        // move counts as a drag.
        float offx = Math.abs(mOriginX - mDownX);
        float offy = Math.abs(mOriginY - mDownY);
        return (offx > MIN_MOVE_DISTANCE || offy > MIN_MOVE_DISTANCE);
    }

    private void updateDownOffset(float x, float y){
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Outside a window-manager layout the offsets keep their previous values, zero at first.
        if (!(lp instanceof WindowManager.LayoutParams)) return;

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) lp;
        // Example: window at x 200, finger down at raw x 230 gives offset 30; a later move to raw
        // x 300 reports x 270.
        mDownOffsetX = x - params.x;
        mDownOffsetY = y - params.y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging) return super.onTouchEvent(event);

        mOriginX = event.getRawX();
        mOriginY = event.getRawY();
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                onDragMoving(mOriginX - mDownOffsetX, mOriginY - mDownOffsetY);
                break;
            case MotionEvent.ACTION_UP:
                // mDragging stays true after the drop and is cleared only by the next ACTION_DOWN.
                onDragDrop(mOriginX - mDownOffsetX, mOriginY - mDownOffsetY);
                break;
            case MotionEvent.ACTION_CANCEL:
                onDragCancel(mOriginX, mOriginY);
                mTouchIntercepted = false;
                mDragging = false;
                break;
        }
        return true;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // A clickable child claims ACTION_DOWN, so the later MOVE and UP events of that gesture
        // keep passing through onInterceptTouchEvent, where drags and taps are detected.
        child.setClickable(true);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        child.setClickable(true);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setClickable(true);
    }

    private void onDragStart(float x, float y){
        if (mDragListener != null) mDragListener.onStart(x, y);
    }

    private void onDragCancel(float x, float y){
        if (mDragListener != null) mDragListener.onCancel(x, y);
    }

    private void onDragMoving(float x, float y){
        if (mDragListener != null) mDragListener.onMoving(x, y);
    }

    private void onDragDrop(float x, float y){
        if (mDragListener != null) mDragListener.onDrop(x, y);
    }
}
