package com.renrovex.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground and when it goes to the background,
 * from the lifecycle of all its activities. Moving from one activity to another pauses one and
 * resumes the next, so going to the background is only reported after a short delay with no
 * activity resumed. It also keeps ActivityManager's current activity.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = LogUtil.makeLogTag(ForegroundCallbacks.class);
    /**
     * Milliseconds an activity switch may take between a pause and the next resume before the app
     * counts as in the background.
     */
    private static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ForegroundCallbacks sInstance;

    private boolean mForeground = false;
    /**
     * It starts paused and not in the foreground, so the first resume reports foreground.
     */
    private boolean mPaused = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private Runnable mCheck;

    /** Registers the callbacks once; later calls return the same instance. */
    public static synchronized ForegroundCallbacks init(Application application) {
        if (sInstance == null) {
            sInstance = new ForegroundCallbacks();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    /**
     * Throws until init has run once.
     */
    public static ForegroundCallbacks get() {
        if (sInstance == null) {
            throw new IllegalStateException("ForegroundCallbacks is not initialised, call init(Application) first");
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityManager.getInstance().setCurrentActivity(activity);
        mPaused = false;
        boolean wasBackground = !mForeground;
        mForeground = true;
        // A resume within CHECK_DELAY of a pause cancels the pending check, so switching
        // activities reports nothing.
        if (mCheck != null) {
            mHandler.removeCallbacks(mCheck);
        }
        if (wasBackground) {
            Log.i(TAG, "became foreground");
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mPaused = true;
        if (mCheck != null) {
            mHandler.removeCallbacks(mCheck);
        }
        // Each pause replaces the pending check; only the check of the last pause can run.
        mCheck = new Runnable() {
            @Override
            public void run() {
                // The handler and the lifecycle callbacks both run on the main thread, so these
                // fields need no lock.
                if (mForeground && mPaused) {
                    mForeground = false;
                    Log.i(TAG, "became background");
                    for (Listener listener : mListeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        };
        mHandler.postDelayed(mCheck, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityManager.getInstance().clearCurrentActivity(activity);
    }
}
