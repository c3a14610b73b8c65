/*
 * Image callbacks: onSned passes a file path, and onCancel passes nothing.
 */
package com.garvabex.widget.im.listener;

public interface OnIMImageListener {

    void onSned(String path);

    void onCancel();

}
