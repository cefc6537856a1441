/*
 * Runs MainActivity's smoking screen under Robolectric with frames tied to a paused Choreographer
 * and the main looper's clock, so burn rate, ember alpha, puff count and sound volume can be
 * checked after a known amount of time. Each test calls start() first, which writes the wanted
 * settings to shared preferences and adds an accelerometer before the activity is built. Touches,
 * a fake microphone set through ShadowAudioRecord, and sensor events drive the view, while a
 * custom SoundPool shadow keeps the last volume set. After each test the audio thread is stopped
 * and the microphone source cleared, so the recorder's thread and level do not carry into the next
 * test.
 */
package com.zalbedex.virtualcigarettesimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.callbacks.AppSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's smoking screen and CigaretteSmokeView, with time advanced through Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmokeScreenTest.VolumeRecordingSoundPool.class)
public class SmokeScreenTest {
    /** Keeps the last volume set on a stream, which Robolectric's SoundPool drops. */
    @Implements(SoundPool.class)
    public static class VolumeRecordingSoundPool extends ShadowSoundPool {
        /**
         * Static so the tests read it without reaching the shadow instance; it is -1 until a
         * volume is first set, and only the left channel is kept.
         */
        static float lastVolume = -1;

        @Implementation
        protected void _setVolume(int streamId, float left, float right) {
            lastVolume = left;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by start() to the activity's smokeView at that moment; the activity's own field is later
     * set to null once the cigarette has burned.
     */
    private CigaretteSmokeView view;

    private void start(boolean blowOn, boolean soundMute, int smokingSpeed) {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The activity needs an accelerometer to listen to; the tilt test sends its events through
        // this same sensor manager.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Loads what is stored, overrides three values and saves before the activity is built, so
        // the activity starts with them while keeping anything earlier starts in the same test
        // saved, such as a hint already shown.
        AppSettings settings = new AppSettings(context.getResources());
        settings.load(context.getSharedPreferences("CigaretteSimulator.sharedName", 0));
        settings.blowOn = blowOn;
        settings.soundMute = soundMute;
        settings.smokingSpeed = smokingSpeed;
        settings.save(context.getSharedPreferences("CigaretteSimulator.sharedName", 0).edit());
        // Clears earlier toasts so the toast asserts see only those from this start.
        ShadowToast.reset();
        // frames come with the clock, as on a device, instead of running the smoke's animations to their end
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("show_cigarette", true)).setup();
        activity = controller.get();
        view = activity.smokeView;
        // Fires the pool's load-complete callback for the loop sound, which Robolectric leaves to
        // the test.
        shadowOf(view.soundPool).notifyResourceLoaded(R.raw.smoke_loop, true);
        // Two 16 ms frames, so the screen has drawn after the sound was reported loaded.
        advance(32);
    }

    @After
    public void stopMicrophone() {
        if (activity != null) {
            // Stops the recording thread, which would otherwise keep reading from the fake source
            // after the test.
            activity.stopAudioThread();
        }
        // Clears the fake microphone so a later test does not hear this test's level or failure.
        ShadowAudioRecord.clearSource();
    }

    /** Lets time pass frame by frame. */
    private void advance(long ms) {
        // Steps in 16 ms frames, rounding up: advance(100) runs 7 frames, 112 ms, and
        // advance(10_000) runs exactly 625.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void touch(int action) {
        long t = SystemClock.uptimeMillis();
        // Touches the centre of smokeRect with down time and event time both now and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.smokeRect.centerX(), view.smokeRect.centerY(), 0));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about three seconds of real time, idling the
        // main looper each turn so work posted from the audio thread reaches the view; on timeout
        // it returns quietly and the caller's repeated assert reports the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void burnsSlowlyAtRestAndFastWhileTouched() {
        start(false, false, 50);
        assertEquals(activity.getString(R.string.toast_smoking_touch), ShadowToast.getTextOfLatestToast());
        ViewGroup root = activity.findViewById(2131230806);
        // Children present now are subtracted later, so only puffs added during the test are
        // counted.
        int viewsAtStart = root.getChildCount();
        advance(10_000);
        float atRest = view.smokeProgress;
        // At rest the burn is restSmokeScale per second: 10 s gives 10 × restSmokeScale, within
        // 1%.
        assertEquals(view.restSmokeScale * 10, atRest, view.restSmokeScale * 0.1f);
        // The clip top moves down from smokeRect.top by the burned length truncated to whole
        // pixels.
        assertEquals(view.smokeRect.top + (int) atRest, view.clipRect.top);
        int restPuffs = root.getChildCount() - viewsAtStart;
        assertTrue(restPuffs > 0);
        assertEquals(view.restEmberAlpha, view.paint.getAlpha());
        // Sound is not muted, yet the loop stays at volume 0 while the cigarette rests.
        assertEquals(0.0f, VolumeRecordingSoundPool.lastVolume, 0.0f);

        touch(MotionEvent.ACTION_DOWN);
        // The first touch sets touchToSmokeToast, which is saved, so a later start in the same
        // test shows no touch hint.
        assertTrue(activity.settings.touchToSmokeToast);
        advance(2_000);
        // Touched, it burns maxSmokeScale per second: 2 s adds 2 × maxSmokeScale, within 5%.
        assertEquals(view.maxSmokeScale * 2, view.smokeProgress - atRest, view.maxSmokeScale * 0.1f);
        // While touched the ember brightens by extraEmberAlpha and the loop plays at full volume.
        assertEquals(view.restEmberAlpha + view.extraEmberAlpha, view.paint.getAlpha());
        assertEquals(1.0f, VolumeRecordingSoundPool.lastVolume, 0.0f);
        assertTrue(root.getChildCount() - viewsAtStart > restPuffs);

        touch(MotionEvent.ACTION_UP);
        advance(100);
        // advance(100) is seven frames; by then smokeScale must be exactly restSmokeScale again,
        // so the release may not ease out for longer than that.
        assertEquals(view.restSmokeScale, view.smokeScale, 0.0f);
        assertEquals(view.restEmberAlpha, view.paint.getAlpha());
        assertEquals(0.0f, VolumeRecordingSoundPool.lastVolume, 0.0f);
    }

    @Test
    public void smokingSpeedSetsTheRestingRateAndTheBurnedCigaretteReturnsToTheMenu() {
        start(false, false, 100);
        // speed 100 gives -(0.5) * 1.2 of the base time off: 40% of it
        assertEquals(view.smokeHeight / (240 * 0.4f), view.restSmokeScale, 0.001f);
        touch(MotionEvent.ACTION_DOWN);
        // Touched, the cigarette has not burned out after 29 s but has after 31 s; then
        // screenState is 3, smokeView is cleared and the activity finishes.
        advance(29_000);
        assertFalse(activity.isFinishing());
        advance(2_000);
        assertEquals(3, activity.screenState);
        assertNull(activity.smokeView);
        assertTrue(activity.isFinishing());
    }

    /**
     * Every read fills the whole requested size with the given level and reports all of it read.
     */
    private static void microphoneHears(int level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(buffer, offset, offset + size, (short) level);
                return size;
            }
        });
    }

    @Test
    public void blowingIntoTheMicrophoneDrivesThePuff() throws InterruptedException {
        // A constant level of 3000 must push the puff past half the scale range above rest.
        microphoneHears(3000);
        start(true, false, 50);
        assertEquals(activity.getString(R.string.toast_smoking_blow), ShadowToast.getTextOfLatestToast());
        // With blowing on, the recorder is already running when start() returns.
        assertTrue(activity.audioRecorder.running);
        waitFor(() -> view.smokeScale > view.restSmokeScale + view.smokeScaleRange / 2);
        assertTrue(view.smokeScale > view.restSmokeScale + view.smokeScaleRange / 2);
        // the blow hint shows once
        controller.pause().stop().destroy();
        // Called again after destroy, so the first recorder's thread is gone before the second
        // start makes its own.
        activity.stopAudioThread();
        start(true, false, 50);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aMicrophoneThatFailsIsReportedAndTriedAgain() throws InterruptedException {
        // Every read throws, so the recorder's thread fails on its first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                throw new IllegalStateException("no microphone");
            }
        });
        start(true, false, 50);
        // The failing read ends the recorder, which reports not running and shows the
        // microphone-unavailable toast.
        waitFor(() -> !activity.audioRecorder.running);
        assertFalse(activity.audioRecorder.running);
        assertEquals(activity.getString(R.string.toast_mic_unavailable), ShadowToast.getTextOfLatestToast());
        microphoneHears(3000);
        // A pause and resume starts the recorder again, now on a working source, and blowing once
        // more raises the scale.
        controller.pause().resume();
        assertTrue(activity.audioRecorder.running);
        waitFor(() -> view.smokeScale > view.restSmokeScale);
        assertTrue(view.smokeScale > view.restSmokeScale);
    }

    @Test
    public void theSmokeDriftsWithTheTilt() {
        start(false, false, 50);
        SensorManager sensors = activity.sensorManager;
        // left edge down: up is to the right of the screen
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(activity.sensor).setValues(new float[] {9.8f, 0.0f, 0.0f}).build());
        // The reading is normalised: 9.8 along x alone gives gravityNormal[0] of 1.
        assertEquals(1.0f, view.gravityNormal[0], 0.001f);
        advance(1_000);
        ViewGroup root = activity.findViewById(2131230806);
        // The newest child is followed as the puff; its position is read one second apart so only
        // its own motion is measured.
        android.view.View puff = root.getChildAt(root.getChildCount() - 1);
        float x = puff.getTranslationX();
        float y = puff.getTranslationY();
        advance(1_000);
        // Over one more second it moves more than 10 px along x while y stays within half a pixel,
        // so this tilt moves puffs sideways only.
        assertTrue(puff.getTranslationX() > x + 10);
        assertEquals(y, puff.getTranslationY(), 0.5f);
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void theSmokeIsSizedForTheScreenDensity() {
        start(false, false, 50);
        advance(1_000);
        ViewGroup root = activity.findViewById(2131230806);
        // xxxhdpi is 640 dpi, so a puff 450 px wide at 480 dpi must be 450 × 640 / 480 = 600 px
        // here.
        android.view.View puff = root.getChildAt(root.getChildCount() - 1);
        // 450 px at 480 dpi
        assertEquals(450 * 640 / 480, puff.getLayoutParams().width);
    }

    @Test
    public void soundOffStaysSilentAndTheTouchHintGoesOnceTouched() {
        start(false, true, 50);
        // Muted, a touch that would raise the loop to full volume leaves it at 0.
        touch(MotionEvent.ACTION_DOWN);
        advance(500);
        assertEquals(0.0f, VolumeRecordingSoundPool.lastVolume, 0.0f);
        controller.pause().stop().destroy();
        // No toast now, because the earlier touch saved the touch hint as already shown.
        start(false, true, 50);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseStopsTheLoopMicrophoneAndSensorAndResumeRestartsThem() throws InterruptedException {
        // A silent source keeps the recorder running without any blowing.
        microphoneHears(0);
        start(true, false, 50);
        SensorManager sensors = activity.sensorManager;
        // The view itself is the accelerometer listener.
        assertTrue(shadowOf(sensors).hasListener(view));
        controller.pause();
        // Pause freezes the burn: two more seconds of frames leave smokeProgress unchanged, the
        // recorder stops and the view is unregistered.
        float burned = view.smokeProgress;
        advance(2_000);
        assertEquals(burned, view.smokeProgress, 0.0f);
        assertFalse(activity.audioRecorder.running);
        assertFalse(shadowOf(sensors).hasListener(view));
        controller.stop();
        // Only stop clears soundPool; restart and resume build it again, restart the recorder,
        // register the view again and let the burn go on.
        assertNull(view.soundPool);
        controller.restart().resume();
        assertNotNull(view.soundPool);
        assertTrue(activity.audioRecorder.running);
        assertTrue(shadowOf(sensors).hasListener(view));
        advance(2_000);
        assertTrue(view.smokeProgress > burned);
    }
}
