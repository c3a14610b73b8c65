/*
 * Callback type the common dialog controller accepts, carrying cancel and confirm events.
 */
package com.garvabex.widget.unity.common;

import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.unity.NativeViewCallback;

public interface NativeDialogCallback extends NativeViewCallback, CommonDialogView.DialogCallback {
    void onCancel();
    void onConfirm();
}
