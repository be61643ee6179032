package com.galnofen.hohodelhi.util;

import android.app.Activity;

/**
 * Made for the main screen; the app uses nothing more of it.
 */
public class ActivityTracker {
    private final Activity activity;

    public ActivityTracker(Activity activity) {
        this.activity = activity;
    }
}
