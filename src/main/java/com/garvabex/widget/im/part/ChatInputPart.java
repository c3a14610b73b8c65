/*
 * Lets the host return permission and screenshot results to the input area.
 */
package com.garvabex.widget.im.part;

public interface ChatInputPart {

    void onRecordPermissionResult(boolean isSuccess);

    void onScreenshotResult(String path);

}
