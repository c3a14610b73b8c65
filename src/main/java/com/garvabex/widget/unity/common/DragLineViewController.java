/*
 * Drives a draggable line view for the Unity side. createView builds it, setData sets its axis,
 * size and position from JSON, and setDragListener turns the view's drag events into callbacks
 * with string types. The axis names map both ways, "column" to HORIZONTAL and anything else to
 * VERTICAL, so a line set up as a column reports "column" when dragged.
 */
package com.garvabex.widget.unity.common;

import android.content.Context;
import android.util.DisplayMetrics;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.IHTView;
import com.garvabex.widget.common.DragLineView;
import com.garvabex.widget.unity.BaseViewController;

import org.json.JSONException;
import org.json.JSONObject;

public class DragLineViewController extends BaseViewController {
    private DragLineView dragLineView;

    public DragLineViewController(String viewId) {
        super(viewId);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        dragLineView = new DragLineView(context);
        dragLineView.setPosition(x, y);
        return dragLineView;
    }

    public void setDragListener(DragLineViewCallback callback) {
        if (dragLineView != null) {
            // If the view does not exist yet, the listener is dropped, so call this after
            // createView.
            dragLineView.setDragCallback((axis, newX, newY) -> {
                if (callback != null) {
                    String type = axis == BaseFloatView.DragAxis.HORIZONTAL ? "column" : "row";
                    // Float positions are cast to int, which truncates toward zero, so 12.9
                    // becomes 12.
                    callback.onDragEvent(viewId, type, (int) newX, (int) newY);
                }
            });
        }
    }

    @Override
    public void setData(String jsonData) {
        if (dragLineView == null || jsonData == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // Missing keys fall back to "row" and to -1 for each number, and those -1 values are
            // passed straight to setSize and setPosition.
            String type = jsonObject.optString("type", "row");
            int x = jsonObject.optInt("x", -1);
            int y = jsonObject.optInt("y", -1);
            int width = jsonObject.optInt("width", -1);
            int height = jsonObject.optInt("height", -1);
            if ("column".equals(type)) {
                dragLineView.setDragAxis(BaseFloatView.DragAxis.HORIZONTAL);
            } else {
                dragLineView.setDragAxis(BaseFloatView.DragAxis.VERTICAL);
            }
            dragLineView.setSize(width, height);
            dragLineView.setPosition(x, y);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private int getScreenHeight(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        return metric.heightPixels;
    }


}
