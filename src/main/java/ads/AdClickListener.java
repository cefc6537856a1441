/*
 * One click listener serves two screens: mode picks the branch, and each branch casts activity to
 * the screen it expects, so a listener built with the wrong pairing throws ClassCastException on
 * its first tap. Any mode other than 0 takes the menu branch.
 */
package ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalbedex.ads.interstitial.InterstitialActivity;
import com.zalbedex.virtualcigarettesimulator.MenuActivity;

/**
 * Mode 0: a tap on the house ad opens the advertised app's store page. Mode 1: the menu's
 * blow-to-smoke checkbox shows or hides the sensitivity controls.
 */
public final class AdClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int mode;

    public AdClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0 -> {
                InterstitialActivity ad = (InterstitialActivity) this.activity;
                String packageName = ad.adData.adPackageName;
                // The same flags go on both intents, so the store opens in its own task whichever
                // intent resolves.
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                // The Play Store app when it is there, else the web page.
                try {
                    // setPackage pins the intent to the Play Store app; when that app is missing,
                    // startActivity throws ActivityNotFoundException and the tap moves on to the
                    // web address.
                    ad.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                            .setPackage("com.android.vending").addFlags(flags));
                } catch (ActivityNotFoundException e) {
                    try {
                        // With no browser either, the failure is swallowed and the ad screen still
                        // finishes after this block.
                        ad.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                                .addFlags(flags));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                // impression and click
                ad.finishWithResult(2);
            }
            default -> {
                MenuActivity menu = (MenuActivity) this.activity;
                // INVISIBLE rather than GONE keeps the hidden controls' space, so the layout
                // doesn't shift when the box is toggled.
                int visibility = menu.sensorCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE;
                menu.sensitivitySeekBar.setVisibility(visibility);
                menu.sensitivityLabel.setVisibility(visibility);
                // Permission is asked only when the controls are turned on; unchecking leaves any
                // grant in place.
                if (visibility == View.VISIBLE) {
                    menu.requestAudioPermission(false);
                }
            }
        }
    }
}
