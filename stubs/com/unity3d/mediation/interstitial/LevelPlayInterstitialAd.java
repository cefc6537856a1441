// Stand-in for the LevelPlay ad SDK's interstitial (not served by any registry here): no ad ever
// fills, so it is never ready and shows nothing.
package com.unity3d.mediation.interstitial;

import android.app.Activity;

public final class LevelPlayInterstitialAd {
    public LevelPlayInterstitialAd(String adUnitId) {
    }

    public void loadAd() {
    }

    public boolean isAdReady() {
        return false;
    }

    public void showAd(Activity activity) {
    }
}
