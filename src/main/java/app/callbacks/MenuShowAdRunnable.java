/*
 * Picks what follows the ad delay in a fixed order: the network interstitial first, then a loaded
 * house ad. Only when neither is there does it clear waitingForAd and start the cigarette. With no
 * ad and nothing waiting, it only hides the loading view.
 */
package app.callbacks;

import android.view.View;

import com.zalbedex.virtualcigarettesimulator.MenuActivity;

/**
 * Mode 7, on the UI thread when the menu's ad delay ends: shows the ad network's interstitial if
 * it is ready, else a loaded house ad, else goes on to the cigarette that waits for it.
 */
public final class MenuShowAdRunnable implements Runnable {
    public final MenuIdleTimerTask task;
    public final int mode;

    public MenuShowAdRunnable(MenuIdleTimerTask task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void run() {
        MenuActivity activity = this.task.activity;
        activity.loadingView.setVisibility(View.GONE);
        if (activity.interstitialAd != null && activity.interstitialAd.isAdReady()) {
            activity.interstitialAd.showAd(activity);
        } else if (activity.adManager != null && activity.adManager.ad != null) {
            activity.adManager.showAd();
        } else if (activity.waitingForAd) {
            activity.waitingForAd = false;
            activity.startCigarette();
        }
    }
}
