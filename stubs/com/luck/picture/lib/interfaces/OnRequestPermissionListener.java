package com.luck.picture.lib.interfaces;

/**
 * Stand-in for PictureSelector's permission answer listener (the picture picker library, which no
 * registry serves; see PictureSelector).
 */
public interface OnRequestPermissionListener {

    void onCall(String[] permissionArray, boolean isResult);
}
