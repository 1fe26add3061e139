package com.torbenix.ejoysdk.floater.interfaces.drag;

/**
 * Drag callbacks of a DragableWindowView. onStart and onCancel get the raw finger position,
 * onMoving and onDrop the window's new top-left in raw screen px.
 */
public interface DragListener {
    void onStart(float x, float y);

    void onCancel(float x, float y);

    void onMoving(float x, float y);

    void onDrop(float x, float y);
}
