package com.garvabex.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part for tests and the example: an activity whose content holds a view standing
 * for the Unity player, set as UnityPlayer.currentActivity.
 */
public final class UnityHost {
    private UnityHost() {
    }

    public static FragmentActivity start() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout player = new FrameLayout(activity);
        player.setBackgroundColor(0xFF37474F);
        activity.setContentView(player);
        UnityPlayer.currentActivity = activity;
        UnityPlayer.sentMessages.clear();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper, layout passes included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work finishing on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The floating views of a type the components put in the window. */
    public static <T extends View> T find(FragmentActivity activity, Class<T> type) {
        ViewGroup window = activity.findViewById(android.R.id.content);
        for (int i = window.getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(window.getChildAt(i))) {
                return type.cast(window.getChildAt(i));
            }
        }
        return null;
    }

    /** Sends a touch to the window's content frame, at its coordinates. */
    public static boolean touch(FragmentActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = activity.findViewById(android.R.id.content).dispatchTouchEvent(event);
        event.recycle();
        idle();
        return handled;
    }
}
