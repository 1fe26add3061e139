/*
 * Base for floating windows whose content view moves the window when dragged: initialContentView
 * takes the subclass's DragableWindowView and attaches a DragListener that passes each moving and
 * drop position to updatePosition.
 */
package com.torbenix.ejoysdk.floater;

import android.content.Context;
import android.view.View;

import com.torbenix.ejoysdk.floater.interfaces.drag.DragListener;
import com.torbenix.ejoysdk.floater.view.DragableWindowView;
import com.torbenix.ejoysdk.utils.LogUtil;

/**
 * Floating window whose content is a DragableWindowView: dragging the view moves the window.
 */
public abstract class EjoyFloatWindow extends EjoyWindow {
    private static final String TAG = "EjoyFloatWindow";

    public EjoyFloatWindow(Context ctx) {
        super(ctx);
    }

    protected abstract DragableWindowView initialDragableView(Context ctx);

    @Override
    protected View initialContentView(Context ctx) {
        // Runs inside EjoyWindow's constructor, before subclass fields are initialised.
        DragableWindowView view = initialDragableView(ctx);
        view.setDragListener(new DragListener() {
            @Override
            public void onStart(float x, float y) {
                // Start and cancel only log; the window stays where the last move put it.
                LogUtil.d(TAG, "drag start at " + x + "," + y);
            }

            @Override
            public void onCancel(float x, float y) {
                LogUtil.d(TAG, "drag cancel at " + x + "," + y);
            }

            @Override
            public void onMoving(float x, float y) {
                // Coordinates are truncated, e.g. 120.7 becomes 120.
                updatePosition((int) x, (int) y);
            }

            @Override
            public void onDrop(float x, float y) {
                updatePosition((int) x, (int) y);
            }
        });
        // The returned view is the one carrying the listener, so drags on it move this window.
        return view;
    }
}
