package com.garvabex.widget.unity;

import android.content.Context;

import com.garvabex.widget.IHTView;

/**
 * Controller of one component view: init builds the view at once, the common calls go to it.
 */
public abstract class BaseViewController implements NativeViewController {
    protected String viewId;
    private IHTView view;

    public BaseViewController(String viewId) {
        this.viewId = viewId;
    }

    protected abstract IHTView createView(Context context, int px, int py);

    @Override
    public void init(Context context, int px, int py) {
        view = createView(context, px, py);
    }

    /**
     * A transparent view lets touches through to Unity underneath.
     */
    @Override
    public void setTransparent(boolean transparent) {
        if (view != null) {
            view.setInterceptTouch(!transparent);
        }
    }

    @Override
    public void setEnableDrag(boolean enable) {
        if (view != null) {
            view.setEnableDrag(enable);
        }
    }

    /**
     * Components that report to Unity through a callback override this.
     */
    @Override
    public void setNativeViewCallback(NativeViewCallback callback) {
    }

    @Override
    public void setPosition(int x, int y) {
        if (view != null) {
            view.setPosition(x, y);
        }
    }

    @Override
    public void setScale(float scale) {
        if (view != null) {
            view.setScale(scale);
        }
    }

    @Override
    public void show() {
        if (view != null) {
            view.show();
        }
    }

    @Override
    public boolean isShow() {
        return view != null && view.isShow();
    }

    @Override
    public void hide() {
        if (view != null) {
            view.hide();
        }
    }

    @Override
    public void destroy() {
        if (view != null) {
            view.release();
        }
    }
}
