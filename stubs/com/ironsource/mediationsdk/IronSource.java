// Stand-in for the IronSource ad SDK (not served by any registry here): the lifecycle calls the
// app forwards, with nothing behind them.
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {
    /**
     * Empty here, unlike the real SDK, which tracks the activity through these calls.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
