package com.luck.picture.lib.entity;

/**
 * Stand-in for PictureSelector's picked item (the picture picker library, which no registry
 * serves; see PictureSelector): where the image is (a file path or a URI) and its size in pixels.
 */
public class LocalMedia {
    private final String path;
    private final int width;
    private final int height;

    public LocalMedia(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
