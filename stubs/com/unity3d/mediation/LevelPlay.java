// Stand-in for the LevelPlay ad SDK (not served by any registry here): init always succeeds,
// reported on the main thread as the SDK does.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class LevelPlay {
    public enum AdFormat {
        INTERSTITIAL
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        // Context and request are ignored, unlike the real init, which starts the SDK with them.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitSuccess(new LevelPlayConfiguration()));
    }
}
