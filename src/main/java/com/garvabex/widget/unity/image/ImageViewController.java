/*
 * Shows an image viewer for the Unity side, built at the given position, and gives it the image
 * list and start index parsed from JSON.
 */
package com.garvabex.widget.unity.image;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.BaseViewController;

public class ImageViewController extends BaseViewController {
    private PictureLookView pictureLookView;

    public ImageViewController(String viewId) {
        super(viewId);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        pictureLookView = new PictureLookView(context);
        pictureLookView.setSize(-1, -1);
        pictureLookView.setPosition(x, y);
        return pictureLookView;
    }

    @Override
    public void setData(String jsonData) {
        ImagesDataBean bean = IMUtils.fromJson(jsonData, ImagesDataBean.class);
        // A null parse result leaves the viewer unchanged. Unlike the dialog controller, this does
        // not check the view field, so createView must run first.
        if (bean != null) {
            pictureLookView.setImagePaths(bean.index, bean.imageList);
        }
    }
}
