/*
 * Timer callback that, unless the activity is finishing, posts a MenuShowAdRunnable with mode 7 to
 * the UI thread, since Timer runs its tasks on a background thread.
 */
package app.callbacks;

import com.zalbedex.virtualcigarettesimulator.MenuActivity;

import java.util.TimerTask;

public final class MenuIdleTimerTask extends TimerTask {
    public final MenuActivity activity;

    public MenuIdleTimerTask(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MenuActivity act = this.activity;
        if (act.isFinishing()) {
            return;
        }
        act.runOnUiThread(new MenuShowAdRunnable(this, 7));
    }
}
