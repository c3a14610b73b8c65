/*
 * Draws two rings that grow and fade behind the avatar while an animation runs.
 * startRippleAnimation moves progress from 0 to 1 every 1500 ms and redraws on each step, and
 * onDraw derives both rings from that one value. stopRippleAnimation cancels the animation, resets
 * progress and redraws empty. A non-null animator is the running flag for both start and onDraw.
 */
package com.garvabex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings that spread from the middle and fade while a call rings, behind the caller's avatar.
 */
public class RippleAvatarView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public RippleAvatarView(Context context) {
        this(context, null);
    }

    public RippleAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.w_call_ripple, null));
    }

    public void startRippleAnimation() {
        // A second start while running is ignored, so only one animator ever updates progress.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // For a 120×90 view, maxRadius is 45. At p=0 a ring has radius 15 and alpha 255; at p=0.5
        // it has radius 30 and alpha 127.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Two rings half a period apart, each growing from a third of the size to the edge.
        for (float offset : new float[]{0f, 0.5f}) {
            float p = (progress + offset) % 1f;
            paint.setAlpha((int) (255 * (1 - p)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * (1 + 2 * p) / 3f, paint);
        }
    }
}
