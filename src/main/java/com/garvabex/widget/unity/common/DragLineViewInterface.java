/*
 * Creates a DragLineViewController for each view id and attaches drag listeners to them.
 * setDragLineListener does the controller lookup and the attach inside NativeHelper's runUIThread.
 * A null controller for the id is ignored.
 */
package com.garvabex.widget.unity.common;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.NativeViewController;

public class DragLineViewInterface extends BaseNativeViewInterface {
    public DragLineViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String viewId) {
        return new DragLineViewController(viewId);
    }

    public void setDragLineListener(String viewId, DragLineViewCallback callback) {
        NativeHelper.getInstance().runUIThread(() -> {
            DragLineViewController controller = (DragLineViewController) getController(viewId);
            if (controller != null) {
                controller.setDragListener(callback);
            }
        });
    }
}
