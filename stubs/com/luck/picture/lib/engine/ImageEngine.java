package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for PictureSelector's image loader interface (the picture picker library, which no
 * registry serves; see PictureSelector): the app hands the picker its loader.
 */
public interface ImageEngine {

    void loadImage(Context context, String url, ImageView imageView);
}
