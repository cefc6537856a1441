/*
 * Turns touch gestures on a CigaretteBoxView into edits of the view's public state, which the
 * view's own drawing and animation code then reads. In boxState 1 an upward fling sets state 2
 * from frame 0. In state 3 a press picks the slot under the finger, scrolling slides it, and a
 * downward fling with nothing selected or raised sets state 4. Every method returns true so the
 * detector keeps delivering the gesture.
 */
package app.callbacks;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalbedex.virtualcigarettesimulator.CigaretteBoxView;

import java.util.Iterator;

public final class CigaretteBoxGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final CigaretteBoxView box;

    public CigaretteBoxGestureListener(CigaretteBoxView view) {
        this.box = view;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (this.box.cigaretteBitmap == null) {
            return true;
        }
        if (this.box.boxState != 3) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (CigaretteSlot slot : this.box.cigarettes) {
            // The hit area spans the bitmap width from left and runs from top minus offset down to
            // top, so it grows as a slot rises; e.g. left 100, top 500, offset 40 and width 60
            // accept a press at (130, 480).
            if (x >= slot.left && x <= slot.left + this.box.cigaretteBitmap.getWidth() && y >= slot.top - slot.offset && y <= slot.top) {
                this.box.selectedCigarette = slot;
                return true;
            }
        }
        // A press outside every slot clears the selection, which the downward closing fling
        // requires.
        this.box.selectedCigarette = null;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (event1 == null || event2 == null) {
            return true;
        }
        float deltaX = event2.getRawX() - event1.getRawX();
        float deltaY = event2.getRawY() - event1.getRawY();
        if (this.box.boxState == 1 && deltaY < 0.0f && Math.abs(deltaY) > Math.abs(deltaX)) {
            this.box.animationFrame = 0;
            this.box.boxState = 2;
            return true;
        }
        if (this.box.boxState == 3 && this.box.selectedCigarette == null && deltaY > 0.0f && Math.abs(deltaY) > Math.abs(deltaX)) {
            boolean hasOpenCigarette = false;
            Iterator<CigaretteSlot> iterator = this.box.cigarettes.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                // A slot counts as raised once its offset exceeds the resting cigaretteOffsetY,
                // and any such slot blocks closing.
                if (iterator.next().offset > this.box.cigaretteOffsetY) {
                    hasOpenCigarette = true;
                    break;
                }
            }
            if (!hasOpenCigarette) {
                this.box.animationFrame = 0;
                this.box.boxState = 4;
                return true;
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (this.box.cigaretteBitmap == null) {
            return true;
        }
        if (this.box.boxState == 3 && this.box.selectedCigarette != null) {
            // GestureDetector gives distanceY as previous minus current y, so dragging upward
            // raises the offset.
            this.box.selectedCigarette.offset += distanceY;
            // Beyond 85% of the bitmap height the cigarette is taken out: e.g. a height of 200
            // triggers above 170, which disables input, drops queued animation frames and sends
            // message 1.
            if (this.box.selectedCigarette.offset > this.box.cigaretteBitmap.getHeight() * 0.85f) {
                this.box.interactionDisabled = true;
                this.box.removeCallbacks(this.box.animationRunnable);
                this.box.handler.sendEmptyMessage(1);
            } else if (this.box.selectedCigarette.offset < this.box.cigaretteOffsetY) {
                this.box.selectedCigarette.offset = this.box.cigaretteOffsetY;
            }
            this.box.shakeStartTime = System.currentTimeMillis();
            return true;
        }
        return true;
    }
}
