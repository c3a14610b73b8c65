/*
 * Reports a drag line's view id, its axis name and its new position.
 */
package com.garvabex.widget.unity.common;

public interface DragLineViewCallback {
    void onDragEvent(String viewId, String type, int x, int y);
}
