/*
 * Unity-facing counterpart of NativeViewController. Each call takes a widget id first, so one
 * object can drive many widgets, and init takes no Context.
 */
package com.garvabex.widget.unity;

/**
 * Unity通信接口，所有如果创建新的Native组件直接定义新的Controller类，继承NativeViewController
 */
public interface NativeViewInterface {

    void init(String id, int px, int py);

    void setTransparent(String id, boolean transparent);

    void setEnableDrag(String id, boolean enable);

    void setNativeViewCallback(String id, NativeViewCallback callback);

    void setPosition(String id, int x, int y);

    void setScale(String id, float scale);

    void setData(String id, String json);

    void show(String id);

    void hide(String id);

    void destroy(String id);

}
