/*
 * Contract for each native widget controller. init builds the view from a context and a start
 * position, and the other calls adjust it, show it, hide it or release it.
 */
package com.garvabex.widget.unity;

import android.content.Context;

/**
 * Native组件控制器，所有Native组件都实现此接口
 */
public interface NativeViewController {
    void init(Context context, int px, int py);

    void setTransparent(boolean transparent);

    void setEnableDrag(boolean enable);

    void setNativeViewCallback(NativeViewCallback callback);

    void setPosition(int x, int y);

    void setScale(float scale);

    void setData(String json);

    void show();

    boolean isShow();

    void hide();

    void destroy();

}
