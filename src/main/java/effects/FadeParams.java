/*
 * Mutable and read by SmokeAnimator on every frame, so edits apply to puffs already rising.
 */
package effects;

import android.animation.TimeInterpolator;

/**
 * How a smoke puff fades: after delay ms its alpha changes by alpha (of 255) along interpolator.
 */
public final class FadeParams {
    public long delay;
    public int alpha;
    public TimeInterpolator interpolator;
}
