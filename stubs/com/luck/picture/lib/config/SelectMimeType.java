package com.luck.picture.lib.config;

/**
 * Stand-in for PictureSelector's mime type choice (the picture picker library, which no registry
 * serves; see PictureSelector). Only images are offered.
 */
public final class SelectMimeType {
    public static final int TYPE_IMAGE = 1;

    private SelectMimeType() {
    }

    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
