package com.garvabex.unityide.models;

import java.util.List;

/**
 * The picked photos as PNG bytes, in the order they were picked. Unity reads them with size()
 * and get(index).
 */
public class PhotoList {

    private final List<byte[]> photoDatas;

    public PhotoList(List<byte[]> photoDatas) {
        this.photoDatas = photoDatas;
    }

    public int size() {
        return photoDatas.size();
    }

    public byte[] get(int index) {
        return photoDatas.get(index);
    }
}
