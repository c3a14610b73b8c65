/*
 * Factory that makes the shared native-view interface create a CommonDialogController for each
 * view id it manages.
 */
package com.garvabex.widget.unity.common;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeViewController;

public class CommonDialogInterface extends BaseNativeViewInterface {
    public CommonDialogInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String viewId) {
        return new CommonDialogController(viewId);
    }
}
