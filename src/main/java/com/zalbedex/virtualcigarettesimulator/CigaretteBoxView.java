/*
 * Draws a cigarette box in one of four looks, chosen by passing boxState through StateIndex:
 * closed, cross-fading open, open with a row of cigarettes above the front, or cross-fading shut.
 * onLayout derives every rectangle, the cigarette slots and the scaled lighter bitmaps from the
 * view size, and onDraw reads them on each frame. After 8 idle seconds in the closed or open look,
 * the view sets the activity's tutorialOpen flag and loops a lighter hint over the scene. Touches
 * reach the gesture detector only while that flag is off and interaction is enabled.
 */
package com.zalbedex.virtualcigarettesimulator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.callbacks.CigaretteBoxGestureListener;
import app.callbacks.CigaretteSlot;

import handlers.MessageCallback;

import java.util.Vector;

import tasks.ActivityTask;

public class CigaretteBoxView extends View {
   public final Resources resources;
   public MainActivity mainActivity;
   public final ActivityTask animationRunnable;
   public final Paint paint;
   public final Paint fadePaint;
   public final Bitmap boxBitmap;
   public final Bitmap openBoxBitmap;
   public final Bitmap closedBoxBitmap;
   public final Rect boxRect;
   public final Rect openBoxRect;
   public final Rect closedBoxRect;
   public final Rect clipRect;
   public final Vector<CigaretteSlot> cigarettes;
   public final GestureDetector gestureDetector;
   public final Handler handler;
   public final int fadeDuration;
   /**
    * This is a fraction of the front bitmap's height. onLayout scales it into boxTop, the line
    * above which the cigarettes are visible.
    */
   public final float boxTopRatio = 0.25162128f;
   public int boxTop;
   public final float cigaretteStartXRatio = 0.12705882f;
   public final float cigaretteAreaRatio = 0.76235294f;
   public final float cigaretteTopRatio = 0.1883792f;
   public final float cigaretteHeightRatio = 0.7057069f;
   public final float cigaretteWidthRatio = 0.09417041f;
   public Bitmap cigaretteBitmap;
   public int cigaretteWidth;
   public int cigaretteOffsetY;
   /**
    * The lighter and flame bitmaps are half the view width wide and this many times that value
    * tall.
    */
   public final float lighterScaleRatio = 1.0568421f;
   public Bitmap lighterBitmap;
   public Bitmap flameBitmap;
   /**
    * This fraction of the lighter width is subtracted from a cigarette's centre, so that this
    * point of the lighter, not its left edge, lines up with the cigarette.
    */
   public final float flameXRatio = 0.06105263f;
   public int flameX;
   public int flameY;
   public int flameOffsetY;
   public int animationFrame;
   public long lastFrameTime;
   public CigaretteSlot selectedCigarette;
   public boolean interactionDisabled;
   public long idleStartTime;
   /**
    * This is the phase (0 to 3) of the hint animation, advanced only in onDraw. A stateStartTime
    * of -1 makes the next frame restart the phase timer.
    */
   public int flameState;
   public long stateStartTime;
   public long shakeStartTime;
   public int boxState;

   public CigaretteBoxView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // mainActivity is not set here, yet onDraw and onTouchEvent read it unconditionally, so it
      // must be assigned before the first draw or touch.
      this.handler = new Handler(new MessageCallback(this, 1));
      this.interactionDisabled = false;
      this.flameState = 0;
      this.stateStartTime = -1L;
      this.resources = context.getResources();
      this.animationRunnable = new ActivityTask(this, 16);
      this.paint = new Paint();
      this.fadePaint = new Paint();
      this.fadeDuration = 300;
      this.boxBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.box_front);
      this.openBoxBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.box_open);
      this.closedBoxBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.box_lid);
      this.boxRect = new Rect();
      this.openBoxRect = new Rect();
      this.closedBoxRect = new Rect();
      this.clipRect = new Rect();
      this.boxState = 1;
      this.gestureDetector = new GestureDetector(context, new CigaretteBoxGestureListener(this));
      this.cigarettes = new Vector<>();
      this.setSoundEffectsEnabled(false);
   }

   /**
    * Each slot is drawn cigaretteOffsetY above boxTop and clipped to the band above boxTop, so
    * only the part sticking out of the box shows. The restore sits in finally so the clip never
    * leaks into the box-front draw that follows.
    */
   public final void drawCigarettes(Canvas canvas) {
      if (this.cigaretteBitmap == null) {
         return;
      }

      canvas.save();

      try {
         canvas.clipRect(this.clipRect);

         for (CigaretteSlot cr : this.cigarettes) {
            canvas.drawBitmap(this.cigaretteBitmap, (float)cr.left, (float)(cr.top - cr.offset), this.paint);
         }
      } finally {
         canvas.restore();
      }
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Zero means the idle timer has not started, so the first frame starts it.
      if (this.idleStartTime == 0L) {
         this.idleStartTime = System.currentTimeMillis();
      }

      // In cases 1 and 3, animationFrame / fadeDuration cross-fades the open box against the lid
      // in integer math. For example, frame 150 of 300 gives 255*150/300 = 127 for one bitmap and
      // 128 for the other. The draw order is open box, cigarettes, front, then lid, so the front
      // hides the lower part of the cigarettes.
      switch (StateIndex.of(this.boxState)) {
         case 0:
            canvas.drawBitmap(this.boxBitmap, null, this.boxRect, this.paint);
            canvas.drawBitmap(this.closedBoxBitmap, null, this.closedBoxRect, this.paint);
            if (System.currentTimeMillis() - this.idleStartTime > 8000L) {
               // Long.MAX_VALUE makes the elapsed time negative from now on, so this idle hint
               // fires only once.
               this.idleStartTime = Long.MAX_VALUE;
               this.stateStartTime = -1L;
               this.flameState = 0;
               // For the closed box, the lighter's left edge starts at the horizontal centre and
               // its top starts at boxTop. The rising flame finishes at y = 0.
               this.flameX = this.getWidth() / 2;
               this.flameY = this.boxTop;
               this.flameOffsetY = 0;
               if (!this.mainActivity.tutorialOpen) {
                  this.mainActivity.tutorialOpen = true;
                  this.mainActivity.tutorialButton.setVisibility(View.VISIBLE);
               }
            }
            break;
         case 1:
            this.fadePaint.setAlpha(255 * this.animationFrame / this.fadeDuration);
            canvas.drawBitmap(this.openBoxBitmap, null, this.openBoxRect, this.fadePaint);
            this.drawCigarettes(canvas);
            canvas.drawBitmap(this.boxBitmap, null, this.boxRect, this.paint);
            this.fadePaint.setAlpha(255 - 255 * this.animationFrame / this.fadeDuration);
            canvas.drawBitmap(this.closedBoxBitmap, null, this.closedBoxRect, this.fadePaint);
            break;
         case 2:
            canvas.drawBitmap(this.openBoxBitmap, null, this.openBoxRect, this.paint);
            this.drawCigarettes(canvas);
            canvas.drawBitmap(this.boxBitmap, null, this.boxRect, this.paint);
            if (System.currentTimeMillis() - this.shakeStartTime > 8000L) {
               this.shakeStartTime = Long.MAX_VALUE;
               this.stateStartTime = -1L;
               this.flameState = 0;
               // Without a chosen cigarette the hint points at the middle one
               if (this.selectedCigarette == null) {
                  CigaretteSlot selectedCigaretteSlot = this.cigarettes.get(this.cigarettes.size() / 2);
                  // The middle slot is size()/2; with 11 slots that is index 5. Its centre, minus
                  // flameXRatio of the lighter width, gives the lighter's x.
                  this.flameX = selectedCigaretteSlot.left + this.cigaretteWidth / 2 - (int)(this.flameXRatio * (float)this.lighterBitmap.getWidth());
               } else {
                  this.flameX = this.selectedCigarette.left + this.cigaretteWidth / 2 - (int)(this.flameXRatio * (float)this.lighterBitmap.getWidth());
               }

               // The hint starts at the height of the cigarette tips and rises until half the
               // lighter height is above the view's top edge.
               this.flameY = this.boxTop - this.cigaretteOffsetY;
               this.flameOffsetY = -this.lighterBitmap.getHeight() / 2;
               if (!this.mainActivity.tutorialOpen) {
                  this.mainActivity.tutorialOpen = true;
                  this.mainActivity.tutorialButton.setVisibility(View.VISIBLE);
               }
            }
            break;
         case 3:
            this.fadePaint.setAlpha(255 - 255 * this.animationFrame / this.fadeDuration);
            canvas.drawBitmap(this.openBoxBitmap, null, this.openBoxRect, this.fadePaint);
            this.drawCigarettes(canvas);
            canvas.drawBitmap(this.boxBitmap, null, this.boxRect, this.paint);
            this.fadePaint.setAlpha(255 * this.animationFrame / this.fadeDuration);
            canvas.drawBitmap(this.closedBoxBitmap, null, this.closedBoxRect, this.fadePaint);
      }

      if (this.mainActivity.tutorialOpen) {
         // The whole canvas is filled with this constant colour before the hint bitmap is drawn.
         canvas.drawColor(-1778384896);
         if (this.stateStartTime == -1L) {
            this.stateStartTime = System.currentTimeMillis();
         }

         // The hint loops through four phases: the lighter alone for 600 ms, the flame for 300 ms,
         // the flame rising for 1000 ms, then a 300 ms hold before starting over.
         switch (this.flameState) {
            case 0:
               canvas.drawBitmap(this.lighterBitmap, (float)this.flameX, (float)this.flameY, null);
               if (System.currentTimeMillis() - this.stateStartTime > 600L) {
                  this.flameState = 1;
                  this.stateStartTime = System.currentTimeMillis();
               }
               break;
            case 1:
               canvas.drawBitmap(this.flameBitmap, (float)this.flameX, (float)this.flameY, null);
               if (System.currentTimeMillis() - this.stateStartTime > 300L) {
                  this.flameState = 2;
                  this.stateStartTime = System.currentTimeMillis();
               }
               break;
            case 2:
               float lighterProgress = (float)(System.currentTimeMillis() - this.stateStartTime);
               int startY = this.flameY;
               // The flame's y moves linearly from flameY to flameOffsetY over one second. For
               // example, with flameY 800, flameOffsetY -200 and 500 ms elapsed, offsetY is
               // 1000*0.5 = 500, so the flame is drawn at y 300.
               float offsetY = (float)(startY - this.flameOffsetY) * lighterProgress / 1000.0F;
               canvas.drawBitmap(this.flameBitmap, (float)this.flameX, (float)startY - offsetY, null);
               if (lighterProgress > 1000.0F) {
                  this.flameState = 3;
                  this.stateStartTime = System.currentTimeMillis();
               }
               break;
            case 3:
               // flameOffsetY is used here as an absolute y, which is where the rise in phase 2
               // ends.
               canvas.drawBitmap(this.flameBitmap, (float)this.flameX, (float)this.flameOffsetY, null);
               if (System.currentTimeMillis() - this.stateStartTime > 300L) {
                  this.stateStartTime = System.currentTimeMillis();
                  this.flameState = 0;
               }
         }
      }

   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      int width = this.getWidth();
      int height = this.getHeight();
      float scale;
      // The box is only ever scaled up, so that it fills 80% of the view height. For example, a
      // 600 px bitmap in a 1000 px view is 60%, which gives a scale of 800/600 ≈ 1.33. A bitmap
      // already at 80% or more keeps a scale of 1.
      if ((float)this.boxBitmap.getHeight() / (float)height < 0.8f) {
         scale = (float)height * 0.8f / (float)this.boxBitmap.getHeight();
      } else {
         scale = 1.0f;
      }

      float boxVerticalOffset = (float)this.boxBitmap.getHeight() * this.boxTopRatio;
      float cigaretteVerticalOffset = (float)this.boxBitmap.getHeight() * 0.31497797f;
      // The box is bottom-aligned; in the example above, boxTopY is 1000 - 800 = 200.
      int boxTopY = height - (int)((float)this.boxBitmap.getHeight() * scale);
      this.boxTop = boxTopY + (int)(boxVerticalOffset * scale);
      int cigarettesTopY = boxTopY + (int)(cigaretteVerticalOffset * scale);
      // Horizontally, the front is stretched to the full view width regardless of scale, so x
      // positions below use horizontalScale while y positions use scale.
      this.boxRect.set(0, boxTopY, width, height);
      Bitmap closedBitmap = this.closedBoxBitmap;
      float closedAspectRatio = (float)closedBitmap.getHeight() / (float)closedBitmap.getWidth();
      // The lid ends at the cigarettes' top line and extends upward by width times its
      // height-to-width ratio, so it keeps its aspect ratio at full width.
      this.closedBoxRect.set(0, cigarettesTopY - (int)((float)width * closedAspectRatio), width, cigarettesTopY);
      Bitmap openBitmap = this.openBoxBitmap;
      float openAspectRatio = (float)openBitmap.getHeight() / (float)openBitmap.getWidth();
      this.openBoxRect.set(0, boxTopY, width, boxTopY + (int)((float)width * openAspectRatio));
      this.clipRect.set(0, 0, width, this.boxTop);
      // The slot list is cleared so that a repeated layout rebuilds it instead of appending
      // duplicates.
      this.cigarettes.removeAllElements();
      int cigaretteHeight = (int)((float)this.boxBitmap.getHeight() * scale * this.cigaretteHeightRatio);
      this.cigaretteWidth = (int)(this.cigaretteWidthRatio * (float)cigaretteHeight);
      this.cigaretteBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.box_cigarette), this.cigaretteWidth, cigaretteHeight, false);
      float cigaretteX = this.cigaretteStartXRatio * (float)this.boxBitmap.getWidth();
      float cigaretteAreaWidth = this.cigaretteAreaRatio * (float)this.boxBitmap.getWidth();
      float cigaretteY = this.cigaretteTopRatio * (float)this.boxBitmap.getHeight();
      float horizontalScale = (float)width / (float)this.boxBitmap.getWidth();
      int scaledCigaretteAreaWidth = (int)(cigaretteAreaWidth * horizontalScale);
      // As many whole cigarettes as fit are laid out, and half the leftover width is added to the
      // start to centre them. For example, a 500 px area with 45 px cigarettes gives 11 cigarettes
      // with 5 px to spare, so the first one shifts right by 2 px.
      int cigaretteCount = scaledCigaretteAreaWidth / this.cigaretteBitmap.getWidth();
      int horizontalPadding = scaledCigaretteAreaWidth - cigaretteCount * this.cigaretteBitmap.getWidth();
      int currentLeft = (int)(cigaretteX * horizontalScale) + (horizontalPadding >> 1);
      this.cigaretteOffsetY = (int)(cigaretteY * scale);

      for(int i = 0; i < cigaretteCount; ++i) {
         CigaretteSlot slot = new CigaretteSlot();
         slot.left = currentLeft;
         slot.top = this.boxTop;
         slot.offset = this.cigaretteOffsetY;
         this.cigarettes.add(slot);
         currentLeft += this.cigaretteBitmap.getWidth();
      }

      // The lighter and flame are decoded and scaled again on every layout, at half the view width
      // wide.
      float lighterSize = (float)(width / 2) * this.lighterScaleRatio;
      this.lighterBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.lighter), width / 2, (int)lighterSize, false);
      this.flameBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.resources, R.drawable.lighter_flame), width / 2, (int)lighterSize, false);
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      super.onTouchEvent(event);
      // Gestures are ignored while the hint shows or interaction is disabled. Returning true
      // either way keeps the touch stream coming to this view.
      if (!this.interactionDisabled && !this.mainActivity.tutorialOpen) {
         this.gestureDetector.onTouchEvent(event);
      }

      return true;
   }
}
