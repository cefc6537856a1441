/*
 * Click handler for MenuActivity dialogs, with behaviour chosen by mode. Mode 0 marks the app as
 * rated, saves settings and opens its store page. Any other mode schedules an ad, but only when
 * more than a minute has passed since settings.lastTimeAd.
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalbedex.virtualcigarettesimulator.MenuActivity;

import java.util.List;

public final class MenuDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MenuActivity activity;

    public MenuDialogClickListener(MenuActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MenuActivity act = this.activity;
        switch (mode) {
            default -> {
                long delta = System.currentTimeMillis() - act.settings.lastTimeAd;
                if (delta > 60 * 1000) { //allow ad every 1 minute only
                    act.waitingForAd = false;
                    act.scheduleAd();
                }
            }
            case 0 -> {
                act.settings.appRated = true;
                // Saved before leaving the app; save commits synchronously, so the rated flag is
                // stored even if the store launch fails.
                act.settings.save(act.getSharedPreferences("CigaretteSimulator.sharedName", Context.MODE_PRIVATE).edit());
                String appPackageName = act.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                // Lists every activity able to handle the market: URI so that the Play Store's own
                // one can be picked.
                List<ResolveInfo> otherApps = act.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo info : otherApps) {
                    // Pinning this component opens the page in the Play Store even when other
                    // installed stores also handle market: links.
                    if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                        ActivityInfo otherAppInfo = info.activityInfo;
                        ComponentName componentName = new ComponentName(otherAppInfo.applicationInfo.packageName, otherAppInfo.name);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setComponent(componentName);
                        act.startActivity(intent);
                        // Skips the web fallback below.
                        return;
                    }
                }
                // Used when no com.android.vending activity matched; the same page opens over the
                // web instead.
                Intent genericIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                genericIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If nothing handles the web URL either, the exception is swallowed and the click
                // ends with only the rated flag saved.
                try {
                    act.startActivity(genericIntent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }
}
