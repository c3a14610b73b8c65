package com.garvabex.widget.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class AudioUtils {
    /**
     * Decodes base64 audio into the cache folder under fileName.
     *
     * @return the file's path, or null when the data can't be decoded or written
     */
    public static String saveBase64AudioToFile(Context context, String base64, String fileName) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            File file = new File(context.getCacheDir(), fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
