package com.luck.picture.lib.interfaces;

import java.util.ArrayList;

/**
 * Stand-in for PictureSelector's result listener (the picture picker library, which no registry
 * serves; see PictureSelector).
 */
public interface OnResultCallbackListener<T> {

    void onResult(ArrayList<T> result);

    void onCancel();
}
