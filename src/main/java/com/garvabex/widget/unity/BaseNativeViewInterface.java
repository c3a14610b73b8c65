/*
 * Each view id maps to one controller. init creates and stores it on the UI thread; every other
 * call goes through call, which looks the id up inside the UI-thread task. runUIThread posts in
 * order, so a call sent right after init already finds the controller.
 */
package com.garvabex.widget.unity;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Unity's entry for one component type: every call names a view id, and runs on the UI thread
 * against the controller init made for that id. Calls for an unknown id are ignored.
 */
public abstract class BaseNativeViewInterface implements NativeViewInterface {
    /**
     * Read and written only inside runUIThread tasks, so only on the UI thread; a plain HashMap is
     * enough.
     */
    private final Map<String, NativeViewController> controllers = new HashMap<>();
    private final Activity activity;

    public BaseNativeViewInterface(Activity activity) {
        this.activity = activity;
        // Every component interface registers its activity with the shared NativeHelper.
        NativeHelper.getInstance().init(activity);
    }

    /**
     * Subclasses return the controller for their component type; this runs on the UI thread.
     */
    protected abstract NativeViewController createController(String viewId);

    protected NativeViewController getController(String viewId) {
        return controllers.get(viewId);
    }

    private interface ControllerCall {
        void run(NativeViewController controller);
    }

    /**
     * The lookup happens when the task runs, not when called, so it sees an init queued earlier.
     */
    private void call(String id, ControllerCall call) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(id);
            if (controller != null) {
                call.run(controller);
            }
        });
    }

    @Override
    public void init(String id, int px, int py) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = createController(id);
            controllers.put(id, controller);
            // The controller builds its view in the given activity at px, py.
            controller.init(activity, px, py);
        });
    }

    @Override
    public void setTransparent(String id, boolean transparent) {
        call(id, c -> c.setTransparent(transparent));
    }

    @Override
    public void setEnableDrag(String id, boolean enable) {
        call(id, c -> c.setEnableDrag(enable));
    }

    @Override
    public void setNativeViewCallback(String id, NativeViewCallback callback) {
        call(id, c -> c.setNativeViewCallback(callback));
    }

    @Override
    public void setPosition(String id, int x, int y) {
        call(id, c -> c.setPosition(x, y));
    }

    @Override
    public void setScale(String id, float scale) {
        call(id, c -> c.setScale(scale));
    }

    @Override
    public void setData(String id, String json) {
        call(id, c -> c.setData(json));
    }

    @Override
    public void show(String id) {
        call(id, NativeViewController::show);
    }

    @Override
    public void hide(String id) {
        call(id, NativeViewController::hide);
    }

    @Override
    public void destroy(String id) {
        call(id, c -> {
            // Removed before destroying; later calls for this id find nothing and are dropped.
            controllers.remove(id);
            c.destroy();
        });
    }
}
