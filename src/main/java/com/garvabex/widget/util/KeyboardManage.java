/*
 * attached hangs a global layout listener on the decor view, which on every layout pass compares
 * the visible frame's bottom with the window height and reports only changes of the open state.
 * detached removes it and resets that state; attached calls detached first, so at most one
 * listener is installed.
 */
package com.garvabex.widget.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Watches a window's visible frame for the soft keyboard: a frame shortened by more than a quarter
 * of the window counts as the keyboard being open.
 */
public class KeyboardManage {
    private final View decorView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean keyboardOpened;

    public KeyboardManage(Window window) {
        decorView = window.getDecorView();
    }

    public void attached(KeyboardStateListener listener) {
        detached();
        layoutListener = () -> {
            Rect frame = new Rect();
            decorView.getWindowVisibleDisplayFrame(frame);
            int windowHeight = decorView.getHeight();
            // Example: a 2000 px window with a frame bottom of 1200 gives 800 > 500, so open with
            // height 800; a bottom of 1900 gives 100, which counts as closed.
            int keyboardHeight = windowHeight - frame.bottom;
            boolean opened = keyboardHeight > windowHeight / 4;
            // Layout passes run often; only a change from closed to open or back is reported.
            if (opened == keyboardOpened) {
                return;
            }
            keyboardOpened = opened;
            if (opened) {
                listener.onKeyboardOpened(keyboardHeight);
            } else {
                listener.onKeyboardClosed();
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void detached() {
        if (layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        // Reset so that after attaching again the first opening is reported once more.
        keyboardOpened = false;
    }

    public interface KeyboardStateListener {
        void onKeyboardOpened(int keyboardHeight);

        void onKeyboardClosed();
    }
}
