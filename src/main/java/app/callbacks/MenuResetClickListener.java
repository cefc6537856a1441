/*
 * Dialog click handler for MenuActivity's sensor option, chosen by mode. Mode 0 requests audio
 * permission, passing along whether a new cigarette is pending. Any other mode unticks the sensor
 * box and hides the sensitivity controls; if a cigarette was pending, it clears that flag and
 * prepares one with a null argument.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import com.zalbedex.virtualcigarettesimulator.MenuActivity;

public final class MenuResetClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MenuActivity activity;

    public MenuResetClickListener(MenuActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MenuActivity act = this.activity;
        switch (mode) {
            default -> {
                act.sensorCheckBox.setChecked(false);
                act.sensitivitySeekBar.setVisibility(View.INVISIBLE);
                act.sensitivityLabel.setVisibility(View.INVISIBLE);
                if (act.pendingNewCigarette) {
                    act.pendingNewCigarette = false;
                    act.prepareNewCigarette(null);
                }
            }
            case 0 -> act.requestAudioPermission(act.pendingNewCigarette);
        }
    }
}
