/*
 * Robolectric tests that drive MainActivity's box screen with synthetic drags and simulated time.
 * They cover opening and closing the box, pulling a cigarette out, the idle hint, pause and
 * resume, and the skip and settings buttons. JUnit makes a fresh instance per test, so each test
 * starts on its own activity built with show_cigarette false.
 */
package com.zalbedex.virtualcigarettesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.callbacks.CigaretteSlot;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's box screen, reached from the menu with skip-box unchecked. */
@RunWith(RobolectricTestRunner.class)
public class BoxScreenTest {
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("show_cigarette", false)).setup();
    private MainActivity activity = controller.get();
    /**
     * Captured once from the first activity; skipGoesToSmokingAndSettingsBackToTheMenu later
     * replaces activity but not box.
     */
    private final CigaretteBoxView box = activity.boxView;

    /** A finger moving from one point to another in six steps. */
    private void drag(int x, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            // Integer division spreads the move evenly: from 780 to 600 the steps land at 744,
            // 708, 672, 636 and 600.
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
        }
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Lets time pass, drawing a frame the way the display does (Robolectric draws none). */
    private void advance(long ms) {
        // idleFor runs every task due in the span, so the box's 16 ms frame loop steps through it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        box.draw(new Canvas(Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void open() {
        drag(box.getWidth() / 2, box.getHeight() - 20, box.getHeight() - 200);
        // The 50 ms margin ensures the fade has finished.
        advance(box.fadeDuration + 50);
    }

    @Test
    public void flingsOpenAndCloseTheBox() {
        // An upward drag from near the bottom starts the opening.
        drag(box.getWidth() / 2, box.getHeight() - 20, box.getHeight() - 200);
        assertEquals(2, box.boxState);
        // Half the fade leaves it opening; a further full fade duration finishes it.
        advance(box.fadeDuration / 2);
        assertEquals(2, box.boxState);
        advance(box.fadeDuration);
        assertEquals(3, box.boxState);
        // a downward fling that starts on nothing closes it
        drag(2, 10, 200);
        assertEquals(4, box.boxState);
        advance(box.fadeDuration + 50);
        assertEquals(1, box.boxState);
    }

    @Test
    public void aDownwardFlingOnTheClosedBoxDoesNothing() {
        // The downward drag that closes an open box leaves a closed one at 1.
        drag(box.getWidth() / 2, 10, 200);
        advance(box.fadeDuration + 50);
        assertEquals(1, box.boxState);
    }

    @Test
    public void draggingACigaretteOutSwitchesToSmoking() {
        open();
        CigaretteSlot slot = box.cigarettes.get(0);
        // The centre of the first slot, so the drag grabs that cigarette.
        int x = slot.left + box.cigaretteWidth / 2;
        // pulled down it stays at its rest
        drag(x, slot.top - 5, slot.top + 100);
        assertEquals(box.cigaretteOffsetY, slot.offset, 0.0f);
        assertEquals(1, activity.screenState);
        // Pulling up by the whole bitmap height takes the cigarette out of the box.
        drag(x, slot.top - 5, slot.top - 5 - box.cigaretteBitmap.getHeight());
        // Idling lets queued work run, including the switch to the smoking screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.screenState);
        assertNotNull(activity.smokeView);
        // The switch replaces the box view with the smoke view.
        assertNull(activity.boxView);
    }

    @Test
    public void hintShowsAfterEightIdleSecondsAndItsButtonHidesIt() {
        // 10 ms then 7000 ms leaves the box idle for about 7 s, short of the hint; 1500 ms more
        // takes it past 8 s.
        advance(10);
        advance(7000);
        assertFalse(activity.tutorialOpen);
        advance(1500);
        assertTrue(activity.tutorialOpen);
        assertEquals(View.VISIBLE, activity.tutorialButton.getVisibility());
        activity.tutorialButton.performClick();
        assertFalse(activity.tutorialOpen);
        assertEquals(View.INVISIBLE, activity.tutorialButton.getVisibility());
    }

    @Test
    public void hintShowsOnTheOpenBoxWithoutADrag() {
        open();
        // 8100 ms of idling after the opening is enough, with no further drag.
        advance(8100);
        assertTrue(activity.tutorialOpen);
    }

    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string; the first match is
        // clicked, and finding none throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void pauseStopsTheLoopAndResumeRestartsItWithTheToast() {
        drag(box.getWidth() / 2, box.getHeight() - 20, box.getHeight() - 200);
        // After the pause the loop no longer advances, so the opening fade stays at 2 however long
        // passes.
        controller.pause();
        advance(box.fadeDuration + 50);
        assertEquals(2, box.boxState);
        drag(box.getWidth() / 2, box.getHeight() - 20, box.getHeight() - 200);
        // A drag while paused is ignored, and interactionDisabled stays set.
        assertTrue(box.interactionDisabled);
        // Cleared so the toast checked next can only come from the resume.
        ShadowToast.reset();
        controller.resume();
        assertEquals(activity.getString(R.string.toast_take_out_cigarette), ShadowToast.getTextOfLatestToast());
        drag(box.getWidth() / 2, box.getHeight() - 20, box.getHeight() - 200);
        // After resume the loop runs again, and a new drag completes the opening.
        advance(box.fadeDuration + 50);
        assertEquals(3, box.boxState);
    }

    @Test
    public void skipGoesToSmokingAndSettingsBackToTheMenu() {
        click(activity.getString(R.string.skip));
        assertEquals(2, activity.screenState);
        // Skipping also records takeOutCigarette in settings.
        assertTrue(activity.settings.takeOutCigarette);
        // A second activity is built so the settings button is tried from the box screen too.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("show_cigarette", false)).setup();
        activity = controller.get();
        click(activity.getString(R.string.settings));
        // Settings returns to the menu by finishing this activity.
        assertTrue(activity.isFinishing());
    }
}
