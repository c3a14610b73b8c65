/*
 * Factory that makes the shared native-view interface create an ImageViewController for each view
 * id it manages.
 */
package com.garvabex.widget.unity.image;

import android.app.Activity;

import com.garvabex.widget.unity.BaseNativeViewInterface;
import com.garvabex.widget.unity.NativeViewController;

public class ImageViewInterface extends BaseNativeViewInterface {
    public ImageViewInterface(Activity activity) {
        super(activity);
    }

    @Override
    protected NativeViewController createController(String viewId) {
        return new ImageViewController(viewId);
    }
}
