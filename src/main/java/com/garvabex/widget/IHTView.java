package com.garvabex.widget;

/**
 * A component view Unity drives through its controller.
 */
public interface IHTView {
    void show();

    void hide();

    boolean isShow();

    void release();

    void setPosition(int x, int y);

    void setScale(float scale);

    void setEnableDrag(boolean enable);

    void setInterceptTouch(boolean intercept);
}
