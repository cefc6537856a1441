/*
 * Runnable that casts the activity held by its ActivityRef to MenuActivity and calls
 * requestAdIfIdle on it; both mode branches do the same thing, so mode doesn't change the result.
 */
package app.callbacks;

import core.ActivityRef;

import com.zalbedex.virtualcigarettesimulator.MenuActivity;

public final class MenuActivityRunnable implements Runnable {
    public final int mode;
    public final ActivityRef holder;

    public MenuActivityRunnable(ActivityRef ref, int mode) {
        this.mode = mode;
        this.holder = ref;
    }

    @Override
    public void run() {
        switch (mode) {
            default -> {
                MenuActivity menuActivity = (MenuActivity) this.holder.activity;
                MenuActivity.requestAdIfIdle(menuActivity);
            }
            case 0 -> {
                MenuActivity menuActivity = (MenuActivity) this.holder.activity;
                MenuActivity.requestAdIfIdle(menuActivity);
            }
        }
    }
}
