package com.garvabex.widget.im;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IMUtils {
    private static final Gson gson = new Gson();

    /**
     * Null for null or malformed JSON.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Reads a text asset; "" when it can't be read.
     */
    public static String readTextContent(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException e) {
            return "";
        }
    }

    /**
     * Gives a scheme-relative URL ("//host/x") https; other values pass unchanged, null included.
     */
    public static String checkScheme(String url) {
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    /**
     * Recording length, e.g. 65000 ms gives "01:05".
     */
    public static String formatTime2(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Voice message length in whole seconds, as the message carries it, e.g. 5600 ms gives 5".
     */
    public static String formatTime3(int ms) {
        return ms / 1000 + "\"";
    }

    /**
     * Call length appended to the call text, e.g. 35000 ms gives " 00:35".
     */
    public static String formatTime5(int ms) {
        return " " + formatTime2(ms);
    }

    /**
     * A message's time: "HH:mm" when it is from today, else "yyyy-MM-dd HH:mm".
     */
    public static String getTimeText(long timeMs) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMs);
        boolean today = now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeMs));
    }
}
