package com.renrovex.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the activity in front. ForegroundCallbacks, which sees every activity's lifecycle, keeps
 * it up to date.
 */
public class ActivityManager {
    private static final ActivityManager sInstance = new ActivityManager();

    /**
     * A weak reference, so holding the front activity never keeps a destroyed one alive.
     */
    private WeakReference<Activity> mCurrentActivity;

    public static ActivityManager getInstance() {
        return sInstance;
    }

    /** The resumed activity, or the last one that was resumed; null when none is alive. */
    public Activity getCurrentActivity() {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }

    void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<Activity>(activity);
    }

    void clearCurrentActivity(Activity activity) {
        // Clears only when the given activity is the current one. A late pause or destroy of an
        // older activity then leaves a newer one in place.
        if (getCurrentActivity() == activity) {
            mCurrentActivity = null;
        }
    }
}
