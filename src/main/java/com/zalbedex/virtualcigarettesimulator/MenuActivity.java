/*
 * Shows the settings menu, stores its choices in the same preferences MainActivity reads, and
 * controls when MainActivity is started. prepareNewCigarette first makes sure microphone
 * permission is granted when blowing is selected, resuming through onRequestPermissionsResult. It
 * then either starts MainActivity at once, or sets waitingForAd and calls scheduleAd, which shows
 * a loading view and arms a one-shot timer. When MainActivity returns under request code 333,
 * onActivityResult offers a rating prompt or another ad. An ad result under code 48484 updates the
 * ad counters and, if a launch was waiting, starts MainActivity. adTimer is shared with onStop and
 * guarded by timerLock.
 */
package com.zalbedex.virtualcigarettesimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import ads.AdClickListener;
import ads.AdManager;
import ads.AnalyticsTask;

import app.callbacks.AppSettings;
import app.callbacks.MenuDialogClickListener;
import app.callbacks.MenuIdleTimerTask;
import app.callbacks.MenuResetClickListener;

import com.ironsource.mediationsdk.IronSource;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import compat.PermissionRequester;

import listeners.SdkInitListener;

import permission.PermissionCheck;

import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class MenuActivity extends Activity {
    public CheckBox soundCheckBox;
    public CheckBox showCigaretteCheckBox;
    public CheckBox sensorCheckBox;
    public SeekBar smokingSpeedSeekBar;
    public SeekBar sensitivitySeekBar;
    public TextView sensitivityLabel;
    public AppSettings settings;
    public Resources resources;
    /**
     * Records that a permission request came from prepareNewCigarette, so a grant can resume the
     * launch.
     */
    public boolean pendingNewCigarette;
    public AdManager adManager;
    public View loadingView;
    /**
     * Guards adTimer, which scheduleAd replaces and onStop cancels.
     */
    public final Object timerLock = new Object();
    public Timer adTimer;
    /**
     * True while a launch is deferred until an ad finishes. The 48484 result branch clears it and
     * calls startCigarette.
     */
    public boolean waitingForAd = false;
    /**
     * Built once and reused, so repeated denials never stack dialogs.
     */
    public AlertDialog permissionDialog;
    public LevelPlayInterstitialAd interstitialAd;

    /**
     * Loads a new ad when the ad manager is active and no request is running.
     */
    public static void requestAdIfIdle(MenuActivity activity) {
        // Does nothing when there is no manager, when its state is 0 or less, or when a request is
        // already in flight, so repeated calls never start overlapping loads.
        AdManager manager = activity.adManager;
        if (manager != null && manager.state > 0) {
            if (manager.activeRequest != null) {
                return;
            }
            manager.loadAd();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setNavigationBarColor(0xFF000000);


        loadingView = findViewById(R.id.linearLayoutCigaretteBoxLoading);

        // Initialize Resources
        resources = getResources();

        adManager = new AdManager(this);
        adManager.owner = this;

        // Initialize the ad SDK
        List<LevelPlay.AdFormat> legacyAdFormats = Collections.singletonList(LevelPlay.AdFormat.INTERSTITIAL);
        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY")
                .withLegacyAdFormats(legacyAdFormats)
                .build();
        // The interstitial format is passed as a legacy format, and the init result goes to
        // SdkInitListener with code 13.
        LevelPlay.init(this, initRequest, new SdkInitListener(this, 13));


        sensitivitySeekBar = this.findViewById(R.id.seekBarSensitivity);
        smokingSpeedSeekBar = this.findViewById(R.id.seekBarSmokingSpeed);
        soundCheckBox = this.findViewById(R.id.checkBoxSound);
        showCigaretteCheckBox = this.findViewById(R.id.checkBoxCigaretteBox);
        sensorCheckBox = this.findViewById(R.id.checkBoxBlowToSmoke);
        sensitivityLabel = this.findViewById(R.id.textViewBreathSensitivity);
        settings = new AppSettings(getResources());
        SharedPreferences sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
        settings.load(sharedPreferences);
        soundCheckBox.setChecked(!settings.soundMute);
        showCigaretteCheckBox.setChecked(settings.skipCigaretteBox);
        sensorCheckBox.setChecked(settings.blowOn);
        // Clicks go to AdClickListener with code 1. Here the sensitivity controls are only hidden
        // when the saved blowOn is false.
        sensorCheckBox.setOnClickListener(new AdClickListener(this,1));
        if (!settings.blowOn) {
            sensitivitySeekBar.setVisibility(View.INVISIBLE);
            sensitivityLabel.setVisibility(View.INVISIBLE);
        }

        int smokeRange = sensitivitySeekBar.getMax();
        // Inverse of the mapping in saveSettings. With baseDB 30, additionalDBRange 20 and a
        // maximum of 100, a noiseLevel of 40 gives (10 × 100) / 20 = 50. Levels below baseDB clamp
        // to 0, and levels above baseDB + range clamp to the maximum.
        int newSmokePercentage = ((settings.noiseLevel - resources.getInteger(R.integer.baseDB)) * smokeRange) / resources.getInteger(R.integer.additionalDBRange);
        if (newSmokePercentage < 0) newSmokePercentage = 0;
        else if (newSmokePercentage > smokeRange) newSmokePercentage = smokeRange;
        sensitivitySeekBar.setProgress(newSmokePercentage);

        // Smoking speed is stored as the raw progress value, with no scaling.
        smokingSpeedSeekBar.setProgress(settings.smokingSpeed);
    }

    public final void startCigarette() {
        Intent intent = new Intent(MenuActivity.this, MainActivity.class);
        // MainActivity reads this extra in onCreate to start on screen 2 instead of 1.
        intent.putExtra("show_cigarette", showCigaretteCheckBox.isChecked());

        // onActivityResult uses code 333 to treat the return as a finished cigarette.
        startActivityForResult(intent, 333);
    }

    /**
     * Copies every control into settings and writes them out. It is called from onPause and after
     * an ad is shown.
     */
    public final void saveSettings(){
        //smoking speed
        int additionalDbRange = resources.getInteger(R.integer.additionalDBRange);
        settings.smokingSpeed = smokingSpeedSeekBar.getProgress();
        // Inverse of the mapping in onCreate. With baseDB 30, additionalDBRange 20 and a maximum
        // of 100, progress 50 gives 40. Integer division truncates, so a round trip can lose a
        // unit.
        settings.noiseLevel = (additionalDbRange * sensitivitySeekBar.getProgress()) / sensitivitySeekBar.getMax() + resources.getInteger(R.integer.baseDB);
        // The checkbox shows sound being on, so its value is inverted into soundMute.
        settings.soundMute = !soundCheckBox.isChecked();
        settings.skipCigaretteBox = showCigaretteCheckBox.isChecked();
        settings.blowOn = sensorCheckBox.isChecked();

        SharedPreferences sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
        settings.save(sharedPreferences.edit());
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 333) {
            long appRatedTime = settings.appRatedTime; //last rate prompt time
            // The rating prompt appears at most once per 20 minutes (1,200,000 ms) until appRated
            // is set. The time is saved before the dialog, so the interval holds even if the
            // dialog is never answered.
            if (!settings.appRated && (System.currentTimeMillis() - appRatedTime) > 1200000) {
                settings.appRatedTime = System.currentTimeMillis();
                SharedPreferences sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
                settings.save(sharedPreferences.edit());
                showDialog(0);
            } else if (System.currentTimeMillis() - settings.lastTimeAd > 60000) {
                //check ad
                waitingForAd = false;
                // Otherwise an ad is offered once more than 60 s have passed since the last one.
                // waitingForAd is cleared, so finishing that ad does not relaunch MainActivity.
                scheduleAd();
            }
        }
        // Only RESULT_OK enters this branch. Any other result code leaves the ad manager's state
        // untouched.
        if (adManager != null && requestCode == 48484 && resultCode == RESULT_OK) {
            if (data != null) {
                // A missing extra yields -1, which, like any action other than 1 or 2, ends in the
                // error state below.
                int adAction = data.getIntExtra("extra_backResult", -1);
                switch (adAction) {
                    // Actions 1 and 2 both count as an impression, and 2 is reported as impression
                    // plus click. The counter goes up and the next ad starts loading at once.
                    case 1:
                    case 2: {
                        String packageName = data.getStringExtra("extra_adPackageName");
                        if (packageName == null)
                            packageName = "com.ad.client.na";
                        adManager.setImpressionCount(adManager.impressionCount + 1);
                        adManager.loadAd();
                        MenuActivity adActivity = adManager.activity;
                        new AnalyticsTask(adActivity, adManager).execute(new String[]{
                                AdManager.buildEvent(adAction == 1 ? "ADIMPRESSION" : "ADIMPREANDCLICK", adActivity.getPackageName(), packageName, adManager.deviceId)});
                        //record the ad time and continue
                        MenuActivity ownerActivity = adManager.owner;
                        // Recording and saving the time makes the 60-second checks here and in
                        // prepareNewCigarette measure from this ad.
                        if (ownerActivity != null) {
                            ownerActivity.settings.lastTimeAd = System.currentTimeMillis();
                            ownerActivity.saveSettings();
                            if (ownerActivity.interstitialAd != null) {
                                ownerActivity.interstitialAd.loadAd();
                            }
                            // Resumes a launch that prepareNewCigarette deferred.
                            if (ownerActivity.waitingForAd) {
                                ownerActivity.waitingForAd = false;
                                ownerActivity.startCigarette();
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            //error showing ad
            adManager.state = 4;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        IronSource.onPause(this);
        if (adManager != null) {
            adManager.resumed = false;
        }
        // Leaving the menu, including when MainActivity starts, saves the controls before
        // MainActivity's onCreate loads them.
        saveSettings();
    }

    @Override
    public final void onResume() {
        super.onResume();
        IronSource.onResume(this);
        if (adManager != null) {
            adManager.resumed = true;
            // A show left pending while the activity was paused is performed now that it is in
            // front.
            if (adManager.showPending) {
                adManager.showPending = false;
                adManager.showAd();
            }
        }

        SharedPreferences sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
        // Reloading picks up what MainActivity saved in its onPause, such as wasInBoxViewOnce.
        settings.load(sharedPreferences);
        if (settings.firstTimeRun) {
            // firstTimeRun is cleared and saved before the instructions dialog, so the dialog
            // appears only on the first run.
            settings.firstTimeRun = false;
            sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
            settings.save(sharedPreferences.edit());
            showDialog(1);
        }
    }

    public final void scheduleAd() {
        // Show the loading view
        loadingView.setVisibility(View.VISIBLE);

        synchronized (timerLock) {
            // Any earlier timer is cancelled first so only one MenuIdleTimerTask is pending. The
            // lock is needed because onStop cancels the same timer.
            if (adTimer != null) {
                adTimer.cancel();
                adTimer = null;
            }
            adTimer = new Timer();

            // Shorter delay when the ad is already loaded
            long delay = (interstitialAd != null && interstitialAd.isAdReady()) ? 2000 : 5000;
            adTimer.schedule(new MenuIdleTimerTask(this), delay);
        }

        // Reload the ad if it isn't ready yet
        if (interstitialAd != null && !interstitialAd.isAdReady()) {
            interstitialAd.loadAd();
        }
    }

    // Open the publisher's list of apps
    public void onButtonMoreApps(final View view) {
        boolean found = false;
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:Example Studio"));
        PackageManager pManager = getPackageManager();
        List<ResolveInfo> list = pManager.queryIntentActivities(intent, 0);
        // Looks for the Play Store among the apps that handle the market search, and addresses it
        // directly.
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {
                ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                        resolveInfo.activityInfo.name);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);
                startActivity(intent);
                found = true;
                break;
            }
        }
        // Without the Play Store, the developer page opens in whatever app handles web links. If
        // none can, nothing happens.
        if (!found) {
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example Studio"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app can open the link
            }
        }
    }

    public void onButtonInstructions(final View view) {
        showDialog(1);
    }

    public void prepareNewCigarette(final View view) {
        // Make sure they have mic access if they chose blow to smoke
        if (sensorCheckBox.isChecked()) {
            if (!requestAudioPermission(true)) {
                return;
            }
        }

        // The ad check applies only after the box screen has been reached once, so the first
        // cigarette always starts directly.
        if (settings.wasInBoxViewOnce) {
            //check time for interstitial
            long lastAd = settings.lastTimeAd;

            // For example, with the last ad 90 s ago the launch waits for an ad, while at 30 s it
            // starts at once.
            if (System.currentTimeMillis() - lastAd > 60000) //do we show Ad?
            {
                waitingForAd = true;
                scheduleAd();
                return;
            }
        }

        startCigarette();
    }

    @Override
    public final Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Ids 0 and 1 come from the showDialog calls in this class. Any other id returns null.
        switch (id) {
            case 0:
                LayoutInflater inflater = LayoutInflater.from(this);
                final View v = inflater.inflate(R.layout.dialog_rate_us, null);

                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.cigarette_dialog_icon_small);
                builder.setView(v);
                // The rating dialog cannot be dismissed by tapping outside it. The user must pick
                // one of the two buttons, which MenuDialogClickListener handles with codes 0 and
                // 1.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ratenow, new MenuDialogClickListener(this, 0));
                builder.setNegativeButton(R.string.later, new MenuDialogClickListener(this, 1));

                return builder.create();
            case 1:
                // Build the instructions dialog
                builder.setMessage(R.string.instructions_text).setTitle(R.string.instructions_title)
                        .setIcon(R.drawable.cigarette_dialog_icon_small)
                        .setPositiveButton(R.string.ok, null);

                return builder.create();
        }
        return null;
    }

    public final boolean requestAudioPermission(boolean runNew) {
        // Returns true when recording can proceed now, and false when a request was sent and the
        // answer will arrive in onRequestPermissionsResult.
        pendingNewCigarette = runNew;

        // Before Android 6.0, permissions are granted at install, so no runtime request is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (PermissionCheck.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // This 333 has the same value as the request code used in startCigarette, but
                // permission results arrive through a different callback, so the two never mix.
                PermissionRequester.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 333);
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 333:
                // One granted entry is enough. An empty grantResults, which Android delivers when
                // the request is interrupted, falls through to the dialog.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }

                    // Once we find a single positive response for a result,
                    // launch the cigarette if that is what they were trying to do.
                    if (pendingNewCigarette) {
                        pendingNewCigarette = false;
                        // prepareNewCigarette checks the permission again, finds it granted, and
                        // continues.
                        prepareNewCigarette(null);
                    }
                    return;
                }

                // We don't have their permission yet to use their mic
                // for this new cigarette and they NEED to give it.
                if (permissionDialog == null) {
                    // Built on the first denial, then reused.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(R.string.permission_needed_title);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.permission_needed_message);
                    builder.setPositiveButton(R.string.update_now, new MenuResetClickListener(this, 0));
                    builder.setNegativeButton(R.string.cancel, new MenuResetClickListener(this, 1));

                    permissionDialog = builder.create();
                }
                // Checking isShowing keeps the same dialog from being shown twice.
                if (!permissionDialog.isShowing()) {
                    permissionDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        //cancel timer
        synchronized (timerLock) {
            // Cancelling keeps the timer task from firing after the activity has stopped. Hiding
            // the loading view means it is not still shown on return.
            if (adTimer != null) {
                adTimer.cancel();
            }
            adTimer = null;
        }
        loadingView.setVisibility(View.GONE);
    }
}
