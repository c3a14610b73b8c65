package com.garvabex.widget.unity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the Unity activity and runs work on the UI thread, keyed delayed tasks included.
 */
public class NativeHelper {
    private static volatile NativeHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> tasks = new HashMap<>();
    private Activity activity;

    private NativeHelper() {
    }

    public static NativeHelper getInstance() {
        if (instance == null) {
            synchronized (NativeHelper.class) {
                if (instance == null) {
                    instance = new NativeHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Called with the activity every component interface is created on.
     */
    public void init(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /**
     * Unity sets its player as the activity's content, so it is the first child of the window's
     * content frame; the floating views are added after it.
     */
    public View getUnityPlayer() {
        if (activity == null) {
            return null;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    /**
     * Runs at once when already on the UI thread, otherwise posts, so calls keep their order.
     */
    public void runUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void runUIThread(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Calls toward Unity's C# proxies; they may be called from any thread, so this runs at once.
     */
    public void runGLThread(Runnable runnable) {
        runnable.run();
    }

    /**
     * Runs on the UI thread after the delay; a task with the same id replaces the pending one.
     */
    public void runTask(String taskId, Runnable runnable, long delayMillis) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (tasks) {
                    if (tasks.get(taskId) != this) {
                        return;
                    }
                    tasks.remove(taskId);
                }
                runnable.run();
            }
        };
        synchronized (tasks) {
            Runnable old = tasks.put(taskId, task);
            if (old != null) {
                handler.removeCallbacks(old);
            }
        }
        handler.postDelayed(task, delayMillis);
    }

    public void cancelTask(String taskId) {
        synchronized (tasks) {
            Runnable old = tasks.remove(taskId);
            if (old != null) {
                handler.removeCallbacks(old);
            }
        }
    }

    public void cancelAll() {
        synchronized (tasks) {
            for (Runnable task : tasks.values()) {
                handler.removeCallbacks(task);
            }
            tasks.clear();
        }
    }
}
