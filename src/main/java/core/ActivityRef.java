/*
 * An immutable one-field holder that lets a runnable carry its activity.
 */
package core;

import android.app.Activity;

/**
 * Holds the activity that a posted task works on.
 */
public final class ActivityRef {
    public final Activity activity;

    public ActivityRef(Activity activity) {
        this.activity = activity;
    }
}
