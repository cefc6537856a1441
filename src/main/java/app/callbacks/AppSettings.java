/*
 * Holds the app's preferences and one-off flags as public fields: the constructor fills in
 * defaults, load overwrites them from SharedPreferences, and save writes them back. Call the
 * constructor first, then load, so stored values replace the defaults. save always stamps
 * bundleVersion 1, and load reads nothing unless it finds that marker, so the two methods must
 * keep identical key strings.
 */
package app.callbacks;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.zalbedex.virtualcigarettesimulator.R;

public final class AppSettings {
    //preference variables
    public int noiseLevel;
    public int smokingSpeed;
    public boolean appRated;
    public boolean soundMute;
    public boolean blowOn;
    public boolean skipCigaretteBox;
    public boolean firstTimeRun;
    public long appRatedTime;
    /**
     * Epoch milliseconds. The menu dialog listener schedules an ad only when
     * System.currentTimeMillis() exceeds this by more than 60 000, so the default 0 lets the first
     * one through.
     */
    public long lastTimeAd;
    public boolean wasInBoxViewOnce;
    public boolean touchToSmokeToast;
    public boolean blowToSmokeToast;
    public boolean takeOutCigarette;

    public AppSettings(Resources resources) {
        this.noiseLevel = resources.getInteger(R.integer.defaultNoiseLevel);
        this.smokingSpeed = resources.getInteger(R.integer.defaultSmokingSpeed);
        this.appRated = false;
        this.soundMute = false;
        // True only below API 23 (M): a device on API 21 starts with blow input on, and one on API
        // 23 or later starts with it off.
        this.blowOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        this.skipCigaretteBox = true;
        this.firstTimeRun = true;
        this.appRatedTime = 0;
        this.lastTimeAd = 0;
        this.wasInBoxViewOnce = false;
        this.touchToSmokeToast = false;
        this.blowToSmokeToast = false;
        this.takeOutCigarette = false;
    }

    public void load(SharedPreferences preferences) {
        // On a fresh install getInt returns 0, the branch is skipped, and every field keeps its
        // constructor default.
        if (preferences.getInt("CigaretteSimulator.bundleVersion", 0) == 1) {
            // Inside the branch a missing key falls back to these literals, so an absent noise or
            // speed value becomes 0, not the resource default.
            this.noiseLevel = preferences.getInt("CigaretteSimulator.noiseLevel2", 0);
            this.smokingSpeed = preferences.getInt("igaretteSimulator.smokingSpeed", 0);
            this.appRated = preferences.getBoolean("CigaretteSimulator.appRated", false);
            this.soundMute = preferences.getBoolean("CigaretteSimulator.soundMute", false);
            // Same SDK-dependent default as the constructor.
            this.blowOn = preferences.getBoolean("CigaretteSimulator.blowOn", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            this.skipCigaretteBox = preferences.getBoolean("CigaretteSimulator.skipCigaretteBox", true);
            this.firstTimeRun = preferences.getBoolean("CigaretteSimulator.menu.firstTimeRun", true);
            this.appRatedTime = preferences.getLong("CigaretteSimulator.appRatedTime", 0);
            this.lastTimeAd = preferences.getLong("CigaretteSimulator.lastTimeAd", 0);
            this.wasInBoxViewOnce = preferences.getBoolean("CigaretteSimulator.wasInBoxViewOnce", false);
            this.touchToSmokeToast = preferences.getBoolean("CigaretteSimulator.touchToSmokeToast", false);
            this.blowToSmokeToast = preferences.getBoolean("CigaretteSimulator.blowToSmokeToast", false);
            this.takeOutCigarette = preferences.getBoolean("CigaretteSimulator.takeOutCigarette", false);
        }
    }

    public void save(SharedPreferences.Editor editor) {
        // Marker that load checks before reading any other key.
        editor.putInt("CigaretteSimulator.bundleVersion", 1);
        editor.putInt("CigaretteSimulator.noiseLevel2", this.noiseLevel);
        editor.putInt("igaretteSimulator.smokingSpeed", this.smokingSpeed);
        editor.putBoolean("CigaretteSimulator.appRated", this.appRated);
        editor.putBoolean("CigaretteSimulator.soundMute", this.soundMute);
        editor.putBoolean("CigaretteSimulator.blowOn", this.blowOn);
        editor.putBoolean("CigaretteSimulator.skipCigaretteBox", this.skipCigaretteBox);
        editor.putBoolean("CigaretteSimulator.menu.firstTimeRun", this.firstTimeRun);
        editor.putLong("CigaretteSimulator.appRatedTime", this.appRatedTime);
        editor.putLong("CigaretteSimulator.lastTimeAd", this.lastTimeAd);
        editor.putBoolean("CigaretteSimulator.wasInBoxViewOnce", this.wasInBoxViewOnce);
        editor.putBoolean("CigaretteSimulator.touchToSmokeToast", this.touchToSmokeToast);
        editor.putBoolean("CigaretteSimulator.blowToSmokeToast", this.blowToSmokeToast);
        editor.putBoolean("CigaretteSimulator.takeOutCigarette", this.takeOutCigarette);
        // commit writes synchronously and blocks the caller until the values are stored; its
        // success flag is ignored.
        editor.commit();
    }
}
