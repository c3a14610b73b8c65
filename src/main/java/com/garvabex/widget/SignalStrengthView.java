/*
 * Draws the signal bars from one stored strength. setSignalStrength stores the strength, copies
 * its name into the content description and asks for a redraw. onDraw maps the strength to a bar
 * count and colour.
 */
package com.garvabex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Three rising bars for the call's network quality: three green when strong, two amber when
 * medium, one red when weak; the others grey.
 */
public class SignalStrengthView extends View {

    public enum SignalStrength {
        STRONG, MEDIUM, WEAK
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SignalStrength signalStrength = SignalStrength.STRONG;

    public SignalStrengthView(Context context) {
        this(context, null);
    }

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSignalStrength(SignalStrength strength) {
        this.signalStrength = strength;
        setContentDescription(strength.name());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bars = signalStrength == SignalStrength.STRONG ? 3 : signalStrength == SignalStrength.MEDIUM ? 2 : 1;
        int color = getResources().getColor(bars == 3 ? R.color.w_signal_strong
                : bars == 2 ? R.color.w_signal_medium : R.color.w_signal_weak, null);
        // The width is split into five slots, with bars in slots 0, 2 and 4 and gaps between them.
        // For a 50×30 view, bar i spans x from 20i to 20i+10 and rises from y=20, 10 and 0 down to
        // the bottom.
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            paint.setColor(i < bars ? color : getResources().getColor(R.color.w_signal_off, null));
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (2 - i) / 3f, left + barWidth, getHeight(), paint);
        }
    }
}
