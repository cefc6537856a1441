/*
 * Draws a lit cigarette, a body clipped to its rectangle plus a tip and an ember whose y follows
 * smokeProgress, and reacts to touch, to the orientation sensor and to external level values.
 * onLayout sizes everything from the view and sets layoutReady, which onDraw waits for. Pressing
 * on the cigarette pushes smokeScale to its maximum, and setNewDB moves it within the
 * rest-to-maximum range while no finger is held. onSensorChanged keeps a low-pass-filtered,
 * screen-rotated, unit-length gravity direction in gravityNormal. startSmoke lazily sets up a
 * looping sound and posts smokeRunnable, while releaseResources frees the sound and cancels any
 * running animator.
 */
package com.zalbedex.virtualcigarettesimulator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import animation.SmokeAnimator;

import app.callbacks.SmokeSoundLoadListener;
import app.callbacks.SpeedListener;

import effects.FadeParams;

import java.util.Random;

import tasks.ActivityTask;

import timing.Ticker;

public class CigaretteSmokeView
  extends View
  implements SensorEventListener
{
  /**
   * Integer.MIN_VALUE marks "no sound loaded" and "no stream playing"; releaseResources restores
   * both.
   */
  public int soundId = Integer.MIN_VALUE;
  public int activeStreamId = Integer.MIN_VALUE;
  public final Random random = new Random();
  public boolean layoutReady = false;
  public long smokeStartTime = Long.MIN_VALUE;
  public final Resources resources;
  public final Context context;
  public final float smokeSpeedFactor;
  public final ActivityTask smokeRunnable;
  public SoundPool soundPool;
  public MainActivity mainActivity;
  public final Paint paint;
  public final float emberSpeedFactor;
  public int emberMaxOffset;
  public SmokeAnimator smokeAnimator;
  public final int restEmberAlpha;
  public float smokeScale;
  public final Display display;
  public final Bitmap smokeBitmap;
  public final Bitmap flameBitmap;
  public final Bitmap emberBitmap;
  public float[] smoothedGravity;
  public final float gravityFactor;
  public float smokeOffset;
  public float smokeProgress;
  public final Rect clipRect;
  public Rect smokeRect;
  public int smokeHeight;
  public int emberOffsetX;
  public int smokeBaseY;
  public int flameHeight;
  public int emberHeight;
  public Rect flameRect;
  public Rect emberRect;
  public float maxSmokeScale;
  public float restSmokeScale;
  public float smokeScaleRange;
  public int emberY;
  public final float dragFactor;
  public ViewGroup rootLayout;
  public int smokingSpeed;
  public boolean soundMute;
  public boolean smokeStarted;
  public final int smallRise;
  public final int mediumRise;
  public final int largeRise;
  public final int extraEmberAlpha;
  public final int fadeOutDuration;
  public final BitmapDrawable smokePuffDrawable;
  public final int longRise;
  public final int shortRise;
  public boolean touchHeld = false;
  public final float[] gravityNormal;
  public final FadeParams fadeParams;
  public final Ticker ticker;
  public SpeedListener speedListener;
  public float flameScale;

  public CigaretteSmokeView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Use a software layer on API level 27
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
      this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    this.context = context;
    this.resources = context.getResources();

    this.smokeRunnable = new ActivityTask(this, 17);
    this.paint = new Paint();
    WindowManager mgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    this.display = mgr.getDefaultDisplay();
    this.restEmberAlpha = resources.getInteger(R.integer.restEmberAlpha);
    // This is the headroom above the resting ember alpha, up to the maximum alpha given in
    // resources.
    this.extraEmberAlpha = resources.getInteger(R.integer.maxEmberAlpha) - this.restEmberAlpha;
    this.fadeOutDuration = resources.getInteger(R.integer.fadeOutDuration);
    this.smokeBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.cigarette);
    this.flameBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.cigarette_tip);
    this.emberBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.cigarette_ember);
    this.clipRect = new Rect();

    // Sizes and speeds are scaled by the screen density
    int currentDpi = this.resources.getDisplayMetrics().densityDpi;
    // The pixel sizes and speeds below are specified for a 480 dpi screen and scale linearly with
    // density. For example, at 240 dpi the puff is 450*240/480 = 225 px square and smallRise is
    // 25.
    float dpiFactor = currentDpi;


    int baseSmokeSize = 450;
    float sizeFactor = (dpiFactor * baseSmokeSize / 480.0f);
    this.smokePuffDrawable = new BitmapDrawable(this.getResources(),
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            this.getResources(), R.drawable.smoke_puff),
            (int) sizeFactor,
            (int) sizeFactor, false));

    this.dragFactor = (dpiFactor * 0.03f / 480.0f);
    this.smokeSpeedFactor = (currentDpi * 0.08f / 480.0f);
    this.emberSpeedFactor = (currentDpi * 1.0f / 480.0f);
    this.gravityFactor = (dpiFactor * 0.000012f / 480.0f);
    // Until a sensor reading arrives, gravity points straight down the screen.
    this.gravityNormal = new float[]{0, 1};

    this.smallRise = (int) (dpiFactor * 50 / 480.0f);
    this.mediumRise = (int) (dpiFactor * 90 / 480.0f);
    this.largeRise = (int) (dpiFactor * 4000 / 480.0f);
    this.longRise = (int) (dpiFactor * 4500 / 480.0f);
    this.shortRise = (int) (dpiFactor * 2300 / 480.0f);

    this.setSoundEffectsEnabled(false);

    FadeParams fadeOut = new FadeParams();
    // The fade removes the full 255 alpha, starting 1000 less than longRise; at 480 dpi that is
    // 4500 - 1000 = 3500.
    fadeOut.delay = (this.longRise - 1000L);
    fadeOut.alpha = -255;
    fadeOut.interpolator = new LinearInterpolator();
    this.fadeParams = fadeOut;
    this.ticker = new Ticker(29);
  }

  /**
   * Nulling the pool and resetting the ids makes the next startSmoke build a fresh SoundPool and
   * reload the sound.
   */
  public final void releaseResources()
  {
    if (this.soundPool != null) {
      this.soundPool.release();
      this.soundPool = null;
      this.activeStreamId = Integer.MIN_VALUE;
      this.soundId = Integer.MIN_VALUE;
    }

    if ((this.smokeAnimator != null) && (this.smokeAnimator.valueAnimator != null) && (this.smokeAnimator.valueAnimator.isRunning())) {
      this.smokeAnimator.valueAnimator.cancel();
    }
    this.smokeAnimator = null;
  }

  public final void startSmoke(boolean justReset) {
    if (this.soundPool == null) {
      // The pool holds at most one simultaneous stream. Completion of the asynchronous load is
      // handled by SmokeSoundLoadListener.
      this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
      this.soundId = this.soundPool.load(this.context, R.raw.smoke_loop, 1);
      this.soundPool.setOnLoadCompleteListener(new SmokeSoundLoadListener(this));
    }

    // A reset also drops the filtered gravity, so the next sensor reading reseeds the filter. It
    // also puts the tip back at smokeProgress 0 and restores the resting ember alpha.
    if (justReset) {
      this.smoothedGravity = null;
      this.smokeStartTime = 0L;
      this.smokeProgress = 0.0F;
      this.paint.setAlpha(this.restEmberAlpha);
      this.removeCallbacks(this.smokeRunnable);
    }

    // The pending runnable is removed before posting, so at most one copy of smokeRunnable is
    // queued on this view.
    this.removeCallbacks(this.smokeRunnable);
    this.smokeStartTime = System.currentTimeMillis();
    this.post(this.smokeRunnable);
    this.invalidate();
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The rectangles are created only in onLayout, so nothing is drawn before the first layout.
    if (this.layoutReady) {
      canvas.save();
      try {
        canvas.clipRect(this.clipRect);
        canvas.drawBitmap(this.smokeBitmap, null, this.smokeRect, null);
      } finally {
        canvas.restore();
      }
      // The tip rectangle keeps its height while its top moves down from smokeBaseY by
      // smokeProgress.
      this.flameRect.bottom = (this.flameRect.top = (int)(this.smokeBaseY + this.smokeProgress)) + this.flameHeight;
      canvas.drawBitmap(this.flameBitmap, null, this.flameRect, null);
      // The ember sits emberY below the tip's top and uses the shared paint, so its alpha follows
      // whatever startSmoke or other code last set.
      this.emberRect.bottom = (this.emberRect.top = this.flameRect.top + this.emberY) + this.emberHeight;
      canvas.drawBitmap(this.emberBitmap, null, this.emberRect, this.paint);
    }
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    int w = this.getWidth();
    int h = this.getHeight();
    // Here is an example for a 1080x2000 view. The area is 1700 tall and 162 wide, with its left
    // at (1080-162)>>1 = 459 and its top at 300. smokeBaseY is 300 - 160 = 140, the tip is 268
    // tall, the ember is 122 tall and sits 43 below the tip's top, and smokeHeight is 1203.
    int smokeAreaHeight = (int)(h * 0.85f);
    int smokeAreaWidth = (int)(0.09531374f * smokeAreaHeight);
    int smokeAreaLeft = (w - smokeAreaWidth) >> 1;
    int smokeAreaTop = h - smokeAreaHeight;
    this.smokeRect = new Rect(smokeAreaLeft, smokeAreaTop, smokeAreaLeft + smokeAreaWidth, smokeAreaTop + smokeAreaHeight);
    this.clipRect.set(this.smokeRect);
    this.smokeBaseY = smokeAreaTop - (int)(0.09451946f * smokeAreaHeight);
    this.flameHeight = (int)(1.6583333f * smokeAreaWidth);
    this.flameRect = new Rect(smokeAreaLeft, this.smokeBaseY, smokeAreaLeft + smokeAreaWidth, this.smokeBaseY + this.flameHeight);
    this.emberHeight = (int)(0.7583333f * smokeAreaWidth);
    this.emberRect = new Rect(smokeAreaLeft, this.smokeBaseY, smokeAreaLeft + smokeAreaWidth, this.smokeBaseY + this.emberHeight);
    this.smokeHeight = (int)(0.70770454f * smokeAreaHeight);
    this.emberY = (int)(0.16080402f * this.flameHeight);
    int maxSmokeStretch = this.resources.getInteger(R.integer.maxSmokeStretch);
    float baseSmokeStretch = this.resources.getInteger(R.integer.baseSmokeStretch);
    // The smoking speed shortens the base stretch by 1.2% per point above 50. At speed 50 the base
    // is unchanged; at 100 it is 40% of the base, which raises restSmokeScale 2.5-fold.
    float scaleFactor = (this.smokingSpeed - 50.0f) / 100.0f;
    float stretchedBase = -scaleFactor * baseSmokeStretch * 1.2f + baseSmokeStretch;
    // maxSmokeScale is the scale applied while a finger is held, and restSmokeScale is the idle
    // scale. setNewDB interpolates across smokeScaleRange between the two.
    this.maxSmokeScale = this.smokeHeight / (float) maxSmokeStretch;
    this.restSmokeScale = (this.smokeHeight / stretchedBase);
    this.smokeScaleRange = this.maxSmokeScale - this.restSmokeScale;
    this.smokeScale = this.restSmokeScale;
    this.flameScale = this.restSmokeScale;
    this.emberOffsetX = (int)(0.2f * this.flameHeight);
    this.emberMaxOffset = (int)(0.5f * this.flameHeight);
    this.layoutReady = true;
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    // The readings are copied so the remapping below never writes into the event's own array.
    float[] data = new float[event.values.length];
    System.arraycopy(event.values, 0, data, 0, data.length);
    switch (this.display.getRotation()) {
      case Surface.ROTATION_90:
        // For 90 and 270 degrees, the x and y axes are swapped so they match the rotated screen;
        // 270 also negates the new y. Every other rotation uses the readings as they are.
        data[0] = event.values[1];
        data[1] = event.values[0];
        break;
      case Surface.ROTATION_270:
        data[0] = event.values[1];
        data[1] = -event.values[0];
      case Surface.ROTATION_180:
      case 4:
      default:
          break;
    }
    // The first reading seeds the filter, so it does not start from zero. Only the first two axes
    // are kept.
    if (this.smoothedGravity == null) {
      this.smoothedGravity = new float[2];
      System.arraycopy(data, 0, this.smoothedGravity, 0, this.smoothedGravity.length);
    }
    // Low-pass filter the readings
    for (int i = 0; i < this.smoothedGravity.length; ++i) {
      // Each axis becomes 80% of its old value plus 20% of the new reading. For example, 9.8 with
      // a reading of 0 becomes 7.84.
      this.smoothedGravity[i] *= 0.8f;
      this.smoothedGravity[i] += data[i] * 0.19999999f;
    }
    float norm = 0.0f;
    for (float value : this.smoothedGravity) {
      norm += value * value;
    }
    norm = (float)Math.sqrt(norm);
    // When the vector is close to zero length, the previous direction is kept instead of dividing
    // by almost nothing.
    if (norm >= 0.0001f) {
      for (int i = 0; i < this.smoothedGravity.length; ++i) {
        this.gravityNormal[i] = this.smoothedGravity[i] / norm;
      }
    }

  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    int x = (int)event.getX();
    int y = (int)event.getY();
    boolean consumed = true;
    // Every action is reported as consumed, so the view keeps receiving the rest of the gesture.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        return this.handleTouchDown(x, y, consumed);
      case MotionEvent.ACTION_UP:
        return this.handleTouchUp(consumed);
      case MotionEvent.ACTION_MOVE:
        return this.handleTouchMove(x, y, consumed);
      default:
        ;
    }

    return consumed;
  }

  private boolean handleTouchMove(int x, int y, boolean consumed) {
    // Sliding off the cigarette counts as letting go.
    if (!this.smokeRect.contains(x, y)) {
      this.touchHeld = false;
      this.smokeScale = this.restSmokeScale;
    }

    return consumed;
  }

  private boolean handleTouchUp(boolean consumed) {
    this.touchHeld = false;
    this.smokeScale = this.restSmokeScale;
    return consumed;
  }

  private boolean handleTouchDown(int x, int y, boolean consumed) {
    if (this.smokeRect.contains(x, y)) {
      this.touchHeld = true;
      this.smokeScale = this.maxSmokeScale;
      // The cast requires the registered speed listener to be a MainActivity.
      if (this.speedListener != null) {
        ((MainActivity) this.speedListener).settings.touchToSmokeToast = true;
      }
    }

    return consumed;
  }

  public void setMainActivity(MainActivity activity) {
    this.mainActivity = activity;
    // The lookup searches the activity's content, so this must be called after the activity has
    // set its layout.
    this.rootLayout = this.mainActivity.findViewById(R.id.smoke_root);
  }

  public void setNewDB(double value) {
    try {
      if (!this.touchHeld) {
        // A value of 0 gives the rest scale and 1 gives the maximum; 0.5 lands halfway. A held
        // touch keeps the maximum and ignores these updates.
        this.smokeScale = (float)(this.restSmokeScale + this.smokeScaleRange * value);
      }
    }
    catch (Exception ignored) {
    }
  }

  public void setSpeedListener(SpeedListener speedListener) {
    this.speedListener = speedListener;
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
