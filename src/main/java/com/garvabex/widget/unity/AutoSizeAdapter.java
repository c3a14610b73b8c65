/*
 * adaptView derives one factor from the screen and design sizes and sets it on both axes;
 * cancelAdapt puts both back to 1.
 */
package com.garvabex.widget.unity;

import android.view.View;

import com.garvabex.widget.util.ScreenUtils;

/**
 * Scales views laid out for the design screen (1280 x 720 dp, landscape) to the screen they show
 * on, keeping their proportions.
 */
public class AutoSizeAdapter {
    private static final float DESIGN_WIDTH_DP = 1280f;
    private static final float DESIGN_HEIGHT_DP = 720f;
    private static final AutoSizeAdapter sInstance = new AutoSizeAdapter();

    public static AutoSizeAdapter getsInstance() {
        return sInstance;
    }

    public void adaptView(View view) {
        if (view == null) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        // Design size in pixels is dp times density. For a 2400 x 1080 screen at density 3:
        // 2400/3840 = 0.625 and 1080/2160 = 0.5, so 0.5; the smaller factor keeps the whole design
        // on screen.
        float scale = Math.min(ScreenUtils.getScreenWidth(view.getContext()) / (DESIGN_WIDTH_DP * density),
                ScreenUtils.getScreenHeight(view.getContext()) / (DESIGN_HEIGHT_DP * density));
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public void cancelAdapt(View view) {
        if (view != null) {
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }
}
