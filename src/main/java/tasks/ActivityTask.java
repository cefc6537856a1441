/*
 * One Runnable type carries three jobs chosen by mode, and each casts target to the object that
 * job needs. The two frame loops repost the same instance every 16 ms with postDelayed, keeping
 * their clocks in the view's fields. Only the smoking loop ends itself, by returning without
 * reposting once the cigarette has burned down.
 */
package tasks;

import android.widget.Toast;

import animation.SmokeAnimator;

import com.zalbedex.virtualcigarettesimulator.CigaretteBoxView;
import com.zalbedex.virtualcigarettesimulator.CigaretteSmokeView;
import com.zalbedex.virtualcigarettesimulator.MainActivity;
import com.zalbedex.virtualcigarettesimulator.R;

/**
 * Mode 16: the cigarette box's frame loop. Mode 17: the smoking frame loop. Mode 18: reports a
 * microphone that can't be opened or read.
 */
public final class ActivityTask implements Runnable {
    public final Object target;
    public final int mode;

    public ActivityTask(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 16 -> boxFrame((CigaretteBoxView) this.target);
            case 17 -> smokeFrame((CigaretteSmokeView) this.target);
            // Any mode other than 16 or 17 takes this branch.
            default -> {
                MainActivity activity = (MainActivity) this.target;
                // A later start of the smoking screen may try the microphone again.
                activity.audioRecorder.running = false;
                Toast.makeText(activity, R.string.toast_mic_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the opening (2) and closing (4) fades; at fadeDuration ms the box is open (3) or
     * closed (1).
     */
    private void boxFrame(CigaretteBoxView box) {
        long now = System.currentTimeMillis();
        if (box.boxState == 2 || box.boxState == 4) {
            // Elapsed time is added and capped at fadeDuration: with fadeDuration 300, frame 290
            // and 16 ms passed, the frame becomes 300 and the state advances.
            box.animationFrame = (int) Math.min(box.fadeDuration, box.animationFrame + now - box.lastFrameTime);
            if (box.animationFrame >= box.fadeDuration) {
                if (box.boxState == 2) {
                    box.boxState = 3;
                    box.shakeStartTime = now;
                } else {
                    box.boxState = 1;
                }
            }
        }
        // Updated on idle frames too, so the first frame of a fade counts only the time since the
        // frame before.
        box.lastFrameTime = now;
        box.invalidate();
        box.postDelayed(this, 16);
    }

    /**
     * Burns the cigarette by smokeScale pixels a second, brightens the ember and the sound with
     * the puff, sends smoke up from the tip, and returns to the menu once it has burned down.
     */
    private void smokeFrame(CigaretteSmokeView view) {
        long now = System.currentTimeMillis();
        long elapsed = now - view.smokeStartTime;
        // The clock moves on even before layout is ready, so time spent waiting for layout is
        // never burned.
        view.smokeStartTime = now;
        if (view.layoutReady) {
            // For example, smokeScale 20 over a 16 ms frame adds 0.32 pixels.
            view.smokeProgress += view.smokeScale * elapsed / 1000.0f;
            if (view.smokeProgress >= view.smokeHeight) {
                view.mainActivity.switchScreen(3);
                // Returning here skips the postDelayed below, which stops the loop.
                return;
            }
            // 0 at rest, 1 while puffing hardest
            float puff = Math.max(0.0f, Math.min(1.0f, (view.smokeScale - view.restSmokeScale) / view.smokeScaleRange));
            // The clip's top follows the burn, hiding the part already smoked.
            view.clipRect.top = view.smokeRect.top + (int) view.smokeProgress;
            view.paint.setAlpha(view.restEmberAlpha + (int) (view.extraEmberAlpha * puff));
            // Integer.MIN_VALUE in activeStreamId means no stream is playing, so volume is set
            // only on a live one.
            if (view.soundPool != null && view.activeStreamId != Integer.MIN_VALUE) {
                float volume = view.soundMute ? 0.0f : puff;
                view.soundPool.setVolume(view.activeStreamId, volume, volume);
            }
            // The ticker gains 1 a frame at rest and 5 while puffing hardest, so puffs come up to
            // five times as often.
            if (view.rootLayout != null && view.ticker.tick(1.0f + 4.0f * puff)) {
                // The puff starts at the burning tip: at smokeRect's horizontal centre and lower
                // by smokeProgress as the cigarette shortens.
                view.smokeAnimator = new SmokeAnimator(view, view.getLeft() + view.smokeRect.exactCenterX(),
                        view.getTop() + view.smokeBaseY + view.smokeProgress + view.emberY);
            }
            view.invalidate();
        }
        view.postDelayed(this, 16);
    }
}
