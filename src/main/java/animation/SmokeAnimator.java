/*
 * Each instance owns one ImageView puff and one ValueAnimator lasting the fade delay plus
 * fadeOutDuration. On every animation frame it moves the puff and sets its alpha, and the end
 * callback removes it. Tilt, speed and fade are read from the CigaretteSmokeView on each frame, so
 * changing them affects puffs already rising.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.zalbedex.virtualcigarettesimulator.CigaretteSmokeView;

import effects.FadeParams;

/**
 * Moves one smoke puff in the smoking screen's root layout: it rises from where it starts,
 * drifts along the view's gravityNormal (the tilt) faster as it ages, and fades per fadeParams.
 */
public final class SmokeAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
    public final CigaretteSmokeView view;
    public final ImageView puff;
    public final ValueAnimator valueAnimator;
    public final int size;
    public float x;
    public float y;
    public long lastPlayTime;

    public SmokeAnimator(CigaretteSmokeView view, float x, float y) {
        this.view = view;
        this.x = x;
        this.y = y;
        // The bitmap's width is used for both sides, so the puff is square.
        this.size = view.smokePuffDrawable.getBitmap().getWidth();
        this.puff = new ImageView(view.getContext());
        this.puff.setImageDrawable(view.smokePuffDrawable);
        view.rootLayout.addView(this.puff, new ViewGroup.LayoutParams(this.size, this.size));
        // Called once with no animator, so the puff is placed and faded as at play time 0 before
        // the first frame is drawn.
        this.onAnimationUpdate(null);
        this.valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Duration is delay plus fadeOutDuration, so the fade fraction below reaches exactly 1
        // when the animation ends.
        this.valueAnimator.setDuration(view.fadeParams.delay + view.fadeOutDuration);
        this.valueAnimator.setInterpolator(new LinearInterpolator());
        this.valueAnimator.addUpdateListener(this);
        this.valueAnimator.addListener(this);
        this.valueAnimator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        long playTime = animation == null ? 0L : animation.getCurrentPlayTime();
        long elapsed = playTime - this.lastPlayTime;
        this.lastPlayTime = playTime;
        // Up is along gravityNormal (x right, y up); the screen's y grows downward.
        float speed = this.view.smokeSpeedFactor + this.view.gravityFactor * playTime;
        // Speed grows linearly with age: with smokeSpeedFactor 0.1 and gravityFactor 0.0001, at
        // play time 1000 ms the speed is 0.2, so a 16 ms frame moves the puff 3.2 units along the
        // normal.
        this.x += this.view.gravityNormal[0] * speed * elapsed;
        this.y -= this.view.gravityNormal[1] * speed * elapsed;
        // Subtracting half the size centres the puff on (x, y).
        this.puff.setTranslationX(this.x - this.size / 2.0f);
        this.puff.setTranslationY(this.y - this.size / 2.0f);
        FadeParams fade = this.view.fadeParams;
        // Before delay the fraction clamps to 0; with delay 500 and fadeOutDuration 1000, play
        // time 1000 gives 0.5.
        float fadeFraction = Math.max(0.0f, Math.min(1.0f, (playTime - fade.delay) / (float) this.view.fadeOutDuration));
        // alpha is added to full opacity, so a negative value fades the puff out: alpha -255 with
        // the interpolator at 1 gives 0, and the max keeps the result from going below 0.
        this.puff.setAlpha(Math.max(0.0f, 1.0f + fade.alpha / 255.0f * fade.interpolator.getInterpolation(fadeFraction)));
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also runs after a cancel, so the puff leaves the layout either way.
        this.view.rootLayout.removeView(this.puff);
    }
}
