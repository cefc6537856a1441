/*
 * Drives MenuActivity through Robolectric: each test calls launch() to start it from the package's
 * launch intent with a fixed wall clock, then works its widgets, handlers and dialogs and checks
 * what was saved or started. Settings live in one shared-preferences file that outlives a
 * destroyed activity within a test, so a relaunch shows the saved values and the instructions
 * dialog opens by itself only once. Started activities are read from the shadow's queue, where
 * nextCigarette() skips permission requests to find the request-333 start of MainActivity. Dialog
 * buttons go through clickDialogButton(), which idles the main looper so the click's work has
 * finished before the asserts.
 */
package com.zalbedex.virtualcigarettesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import app.callbacks.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * Both are replaced on every launch(), so after a relaunch they refer only to the new
     * activity.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    /** Starts the manifest's launcher, as the home screen does, on a day in 2027. */
    private MenuActivity launch() {
        // Pins the wall clock so time-based choices, such as whether a rating was asked recently,
        // come out the same on every run; each launch() resets it to the same instant.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        // The package manager's launch intent is the manifest's launcher entry, so the activity
        // receives the same intent a home-screen tap would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalbedex.virtualcigarettesimulator");
        // setup() takes the activity through create, start, resume and becoming visible, so a
        // dialog opened on first run is already showing when launch() returns.
        controller = Robolectric.buildActivity(MenuActivity.class, launch).setup();
        menu = controller.get();
        return menu;
    }

    private SharedPreferences preferences() {
        // The same file name SmokeScreenTest hands to AppSettings.load and save; mode 0 is
        // MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CigaretteSimulator.sharedName", 0);
    }

    /**
     * which is an AlertDialog button constant such as BUTTON_POSITIVE; the newest dialog must be
     * an AlertDialog, and idling afterwards lets work posted by the click run before the test goes
     * on.
     */
    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsTheLoadedSettings() {
        launch();
        // Only logs the widget states to the test output; the asserts below do the checking.
        System.out.println("menu up: sound " + menu.soundCheckBox.isChecked() + ", skip box " + menu.showCigaretteCheckBox.isChecked()
                + ", blow " + menu.sensorCheckBox.isChecked() + ", sensitivity " + menu.sensitivitySeekBar.getProgress()
                + ", speed " + menu.smokingSpeedSeekBar.getProgress());
        // With fresh preferences: sound on, the cigarette box checked, blowing off with its
        // sensitivity bar hidden, and both bars at their middle value of 50.
        assertTrue(menu.soundCheckBox.isChecked());
        assertTrue(menu.showCigaretteCheckBox.isChecked());
        assertFalse(menu.sensorCheckBox.isChecked());
        assertEquals(View.INVISIBLE, menu.sensitivitySeekBar.getVisibility());
        assertEquals(50, menu.sensitivitySeekBar.getProgress());
        assertEquals(50, menu.smokingSpeedSeekBar.getProgress());
    }

    @Test
    public void settingsAreSavedOnPauseAndComeBack() {
        launch();
        menu.soundCheckBox.setChecked(false);
        menu.showCigaretteCheckBox.setChecked(false);
        menu.sensitivitySeekBar.setProgress(75);
        menu.smokingSpeedSeekBar.setProgress(20);
        // Tearing the activity down first lets its pause handling write the settings; AppSettings
        // then reads the file on its own, with no activity involved.
        controller.pause().stop().destroy();
        AppSettings saved = new AppSettings(menu.getResources());
        saved.load(preferences());
        // The sound box is stored inverted, unchecked giving soundMute true, while the cigarette
        // box is stored as skipCigaretteBox with the same value, unchecked giving false; speed is
        // stored as the bar's progress.
        assertTrue(saved.soundMute);
        assertFalse(saved.skipCigaretteBox);
        assertEquals(20, saved.smokingSpeed);
        // baseDB 30 + range 20 * 75 / 100
        assertEquals(45, saved.noiseLevel);
        // A second launch reads the same file, so every widget must come back as set above,
        // sensitivity 75 included although it is stored as noiseLevel 45.
        launch();
        assertFalse(menu.soundCheckBox.isChecked());
        assertFalse(menu.showCigaretteCheckBox.isChecked());
        assertEquals(75, menu.sensitivitySeekBar.getProgress());
        assertEquals(20, menu.smokingSpeedSeekBar.getProgress());
    }

    @Test
    public void blowToSmokeShowsTheSensitivityAndAsksForTheMicrophone() {
        launch();
        // performClick toggles the box as a user would, which both reveals the sensitivity
        // controls and requests RECORD_AUDIO.
        menu.sensorCheckBox.performClick();
        assertEquals(View.VISIBLE, menu.sensitivitySeekBar.getVisibility());
        assertEquals(View.VISIBLE, menu.sensitivityLabel.getVisibility());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        menu.sensorCheckBox.performClick();
        assertEquals(View.INVISIBLE, menu.sensitivitySeekBar.getVisibility());
        assertEquals(View.INVISIBLE, menu.sensitivityLabel.getVisibility());
    }

    /** The next cigarette started for request 333, passing over the permission requests. */
    private Intent nextCigarette() {
        ShadowActivity.IntentForResult started;
        // Permission requests are recorded as started-for-result intents with no component; they
        // are drained here until an explicit start or the end of the queue.
        do {
            started = shadowOf(menu).getNextStartedActivityForResult();
        } while (started != null && started.intent.getComponent() == null);
        // Null means nothing was started, which the tests use to show that a cigarette was held
        // back.
        if (started == null) {
            return null;
        }
        // Any explicit start found must be MainActivity under request code 333, the code later
        // passed to onActivityResult.
        assertEquals(333, started.requestCode);
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void newCigaretteStartsTheSmokingScreen() {
        launch();
        menu.showCigaretteCheckBox.setChecked(false);
        menu.prepareNewCigarette(null);
        // The extra's default here is true, so reading false proves the unchecked box was passed
        // on rather than the extra being absent.
        assertFalse(nextCigarette().getBooleanExtra("show_cigarette", true));
    }

    @Test
    public void blowingNeedsTheMicrophoneBeforeTheCigarette() {
        launch();
        menu.sensorCheckBox.setChecked(true);
        menu.prepareNewCigarette(null);
        // Blowing is on and RECORD_AUDIO has not been granted, so prepareNewCigarette only
        // requests the permission and starts nothing.
        assertNull(nextCigarette());
        // denied: the dialog asks again, or turns blowing off and goes on
        menu.onRequestPermissionsResult(333, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(333, shadowOf(menu).getLastRequestedPermission().requestCode);
        menu.onRequestPermissionsResult(333, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        // After the second denial the negative button unchecks blowing and the cigarette starts
        // without it.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(menu.sensorCheckBox.isChecked());
        assertNotNull(nextCigarette());
        // granted: the cigarette starts
        menu.sensorCheckBox.setChecked(true);
        menu.prepareNewCigarette(null);
        // Granting in the shadow application before the callback makes a later permission check
        // agree with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        menu.onRequestPermissionsResult(333, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(nextCigarette());
    }

    @Test
    public void instructionsOpenByThemselvesOnlyOnTheFirstRun() {
        launch();
        // The first launch in a test has empty preferences, so the instructions dialog is up as
        // soon as setup() returns.
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.instructions_text), ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        controller.pause().stop().destroy();
        // Clears Robolectric's record of dialogs, so the null below means the second launch opened
        // none instead of finding the old one.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        // The button still opens the instructions on demand after the first run.
        menu.onButtonInstructions(null);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreAppsPrefersTheStoreApp() {
        launch();
        menu.onButtonMoreApps(null);
        // With nothing resolving the market URI the menu falls back to an https page.
        assertEquals("https", shadowOf(menu).getNextStartedActivity().getData().getScheme());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // The registered intent has to match the one the menu builds, URI included, for the
        // package manager to resolve it; once it does, the menu sends its intent to that store
        // package.
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio")), store);
        menu.onButtonMoreApps(null);
        assertEquals("com.android.vending", shadowOf(menu).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void backFromACigaretteAsksForARatingEveryTwentyMinutes() {
        launch();
        ShadowDialog.reset();
        // A result for request 333 counts as a return from a cigarette; the first one here shows
        // the rating dialog.
        menu.onActivityResult(333, 0, null);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // later: on to the ad check
        assertEquals(View.VISIBLE, menu.loadingView.getVisibility());
        ShadowDialog.reset();
        // The clock is pinned by launch() and never advanced, so this return falls within twenty
        // minutes of the last ask and shows no dialog.
        menu.onActivityResult(333, 0, null);
        assertNull(ShadowDialog.getLatestDialog());
        // Setting the recorded ask time to 0 puts the last ask far in the past, so the next return
        // asks again.
        menu.settings.appRatedTime = 0;
        menu.onActivityResult(333, 0, null);
        // Accepting stores appRated in the preferences file and opens the store's details page for
        // this package.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences().getBoolean("CigaretteSimulator.appRated", false));
        assertTrue(shadowOf(menu).getNextStartedActivity().getData().toString()
                .endsWith("/details?id=com.zalbedex.virtualcigarettesimulator"));
    }
}
