/*
 * Links LevelPlay start-up to the menu. On success it stores a new interstitial in the menu and
 * starts loading it, sets the house-ad state to 1, then hands the follow-up to
 * MenuActivityRunnable mode 0.
 */
package listeners;

import app.callbacks.MenuActivityRunnable;

import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.zalbedex.virtualcigarettesimulator.MenuActivity;

import core.ActivityRef;

/**
 * LevelPlay's init listener: once the SDK is up, loads the interstitial and turns the house ads on,
 * loading the first one.
 */
public final class SdkInitListener implements LevelPlayInitListener {
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_LEVELPLAY_INTERSTITIAL_AD_UNIT_ID";
    public final MenuActivity activity;
    public final int mode;

    public SdkInitListener(MenuActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onInitSuccess(LevelPlayConfiguration configuration) {
        this.activity.interstitialAd = new LevelPlayInterstitialAd(INTERSTITIAL_AD_UNIT_ID);
        this.activity.interstitialAd.loadAd();
        // Set before the runnable is queued, so the runnable already sees house ads as on.
        this.activity.adManager.state = 1;
        // runOnUiThread runs the task at once when called on the UI thread and otherwise posts it
        // there.
        this.activity.runOnUiThread(new MenuActivityRunnable(new ActivityRef(this.activity), 0));
    }

    @Override
    public void onInitFailed(LevelPlayInitError error) {
    }
}
