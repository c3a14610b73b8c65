/*
 * Provides a thin draggable line as a BaseFloatView whose only content is a View filling its
 * container. Dragging is turned on in the constructor. The base class's onDragMove hook is
 * overridden to forward each move, together with the inherited dragAxis, to the registered
 * OnDragCallback.
 */
package com.garvabex.widget.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;

/**
 * A draggable divider line; it moves along its drag axis and reports each new position.
 */
public class DragLineView extends BaseFloatView {
    private OnDragCallback dragCallback;

    public interface OnDragCallback {
        void onDrag(DragAxis axis, float x, float y);
    }

    public DragLineView(Context context) {
        super(context);
        setEnableDrag(true);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        View line = new View(getContext());
        line.setBackgroundResource(R.color.w_drag_line);
        // MATCH_PARENT in both directions makes the line's length and thickness those of its
        // container.
        viewGroup.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setDragCallback(OnDragCallback callback) {
        this.dragCallback = callback;
    }

    @Override
    protected void onDragMove(float x, float y) {
        // Null until setDragCallback is called, and moves before that are dropped.
        if (dragCallback != null) {
            dragCallback.onDrag(dragAxis, x, y);
        }
    }
}
