/*
 * Robolectric tests of the menu's ad path against a local AdServer. They cover the first house ad
 * after SDK set-up, the one-minute spacing between ads, deferral of a show while paused, the tap
 * to the store, result handling on return, and the failed result of an ad without an image. The
 * clock is fixed at NOW so lastTimeAd arithmetic repeats exactly, and waitFor bridges background
 * threads by polling while it runs the main looper.
 */
package com.zalbedex.virtualcigarettesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import ads.AdManager;
import adserver.AdServer;

import app.callbacks.MenuIdleTimerTask;

import com.zalbedex.ads.interstitial.InterstitialActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The ads, with the house-ad server stand-in on this machine at the app's ad_server_url. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final long NOW = 1_800_000_000_000L;
    private AdServer server;
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    @Before
    public void startServerAndMenu() throws Exception {
        // Started before the menu so the first ad load finds the server listening; loadAd reaches
        // it only while ad_server_url names this port.
        server = new AdServer(18484);
        SystemClock.setCurrentTimeMillis(NOW);
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
    }

    @After
    public void stopServer() {
        server.server.stop(0);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round runs queued main-looper work,
        // such as the result that loadAd posts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private void houseAdLoaded() throws InterruptedException {
        waitFor(() -> menu.adManager.ad != null);
    }

    @Test
    public void setUpLoadsTheFirstHouseAd() throws InterruptedException {
        houseAdLoaded();
        assertNotNull(menu.interstitialAd);
        assertTrue(menu.adManager.state > 0);
        assertEquals(AdServer.AD_PACKAGE, menu.adManager.ad.adPackageName);
    }

    @Test
    public void anAdIsDueAMinuteAfterTheLastOne() throws InterruptedException {
        houseAdLoaded();
        menu.settings.wasInBoxViewOnce = true;
        // 30 s since the last ad is too soon, so the cigarette screen starts directly.
        menu.settings.lastTimeAd = NOW - 30_000;
        menu.prepareNewCigarette(null);
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // At 61 s the minute has passed, so the menu shows the loading view and waits for an ad.
        menu.settings.lastTimeAd = NOW - 61_000;
        menu.prepareNewCigarette(null);
        assertEquals(View.VISIBLE, menu.loadingView.getVisibility());
        assertTrue(menu.waitingForAd);
        // the delay ends: the house ad shows
        menu.adTimer.cancel();
        menu.runOnUiThread(() -> new MenuIdleTimerTask(menu).run());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menu.loadingView.getVisibility());
        ShadowActivity.IntentForResult shown = shadowOf(menu).getNextStartedActivityForResult();
        // 48484 is the request code that AdManager.showAd uses.
        assertEquals(48484, shown.requestCode);
        assertEquals(InterstitialActivity.class.getName(), shown.intent.getComponent().getClassName());
    }

    @Test
    public void withNoAdToShowTheCigaretteGoesOn() {
        menu.adManager.ad = null;
        menu.waitingForAd = true;
        // With no ad and waitingForAd set, the task ends by starting MainActivity.
        new MenuIdleTimerTask(menu).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private InterstitialActivity showHouseAd() throws InterruptedException {
        houseAdLoaded();
        // Paused first so showAd has to defer: nothing starts until resume.
        controller.pause();
        menu.adManager.showAd();
        assertNull(shadowOf(menu).peekNextStartedActivityForResult());
        controller.resume();
        Intent shown = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The captured intent builds the ad screen with the extras that showAd put in.
        return Robolectric.buildActivity(InterstitialActivity.class, shown).setup().get();
    }

    @Test
    public void theHouseAdShowsItsImageAndATapOpensTheStore() throws InterruptedException {
        InterstitialActivity ad = showHouseAd();
        // The image loads asynchronously, so the test polls until the view has a drawable.
        waitFor(() -> ad.adImageView.getDrawable() != null);
        ad.adImageView.performClick();
        // The Play Store intent is the first one started; the web address is tried only after
        // ActivityNotFoundException.
        assertEquals("market://details?id=" + AdServer.AD_PACKAGE, shadowOf(ad).getNextStartedActivity().getData().toString());
        // 2 is the value that AdClickListener passes to finishWithResult.
        assertEquals(2, shadowOf(ad).getResultIntent().getIntExtra("extra_backResult", -1));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void aShownAdIsCountedReportedAndTheCigaretteGoesOn() throws InterruptedException {
        InterstitialActivity ad = showHouseAd();
        menu.waitingForAd = true;
        ad.onBackPressed();
        // Hands the ad's result intent to the menu as if the ad screen had returned.
        shadowOf(menu).receiveResult(new Intent(menu, InterstitialActivity.class), Activity.RESULT_OK, shadowOf(ad).getResultIntent());
        assertEquals(1, menu.adManager.impressionCount);
        assertTrue(menu.settings.lastTimeAd >= NOW);
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
        waitFor(() -> !server.events.isEmpty());
        // The first event the server records must be the ADIMPRESSION query that buildEvent forms
        // for this app, ad and device.
        assertEquals(AdManager.buildEvent("ADIMPRESSION", menu.getPackageName(), AdServer.AD_PACKAGE, menu.adManager.deviceId),
                server.events.get(0));
    }

    @Test
    public void anAdWithoutImageFailsTheShow() {
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class,
                new Intent().putExtra("extra_gpPackage", AdServer.AD_PACKAGE)).setup().get();
        // With no image extra, the screen sets result 0.
        assertEquals(0, shadowOf(ad).getResultIntent().getIntExtra("extra_backResult", -1));
        menu.onActivityResult(48484, Activity.RESULT_OK, shadowOf(ad).getResultIntent());
        // Result 0 for request 48484 puts the manager in state 4, the failed-show state.
        assertEquals(4, menu.adManager.state);
        // An intent with no extras at all also gives 0.
        InterstitialActivity bare = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        assertEquals(0, shadowOf(bare).getResultIntent().getIntExtra("extra_backResult", -1));
    }
}
