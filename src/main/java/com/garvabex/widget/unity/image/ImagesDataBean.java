/*
 * JSON payload for the image viewer: the image paths and the index to open at.
 */
package com.garvabex.widget.unity.image;

import java.util.List;

public class ImagesDataBean {
    public List<String> imageList;
    public int index;
}
