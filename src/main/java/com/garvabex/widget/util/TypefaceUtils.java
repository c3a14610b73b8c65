package com.garvabex.widget.util;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

public class TypefaceUtils {
    /**
     * Sets a font weight (100-900) on the view's typeface; a null view is ignored. Before API 28
     * weights of 600 and above become bold.
     */
    public static void setFontWeight(TextView textView, int weight) {
        if (textView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setTypeface(Typeface.create(textView.getTypeface(), weight, false));
        } else {
            textView.setTypeface(textView.getTypeface(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
