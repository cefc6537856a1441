/*
 * Runs the cigarette screens inside one activity by swapping layouts, and finishes when asked to
 * go back to the menu. switchScreen is the only route between screens. It first tears down
 * whatever screenState points at, by recycling bitmaps, unregistering the accelerometer or
 * releasing the smoke view, and then builds the requested screen. onPause, onResume and onStop
 * stop and restart the same pieces for the current screen: animation callbacks, the microphone
 * thread and the sensor listener. Audio buffers handed to processAudioSamples become a smoothed
 * decibel level, which on screen code 2 is scaled to 0–1 for the smoke view. Settings are loaded
 * in onCreate and written back on every pause.
 */
package com.zalbedex.virtualcigarettesimulator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import app.callbacks.AppSettings;
import app.callbacks.MicRecordingTask;
import app.callbacks.SpeedListener;

public class MainActivity extends Activity implements SpeedListener {
    public AppSettings settings; //app settings
    public Sensor sensor;
    public SensorManager sensorManager;
    public Button tutorialButton;
    public boolean tutorialOpen = false;

    //screens
    public CigaretteBoxView boxView;
    public CigaretteSmokeView smokeView;
    /**
     * Holds the screen code last passed to switchScreen. The lifecycle methods map it through
     * StateIndex.of before choosing a branch, while processAudioSamples tests the raw value 2.
     */
    public int screenState;

    /**
     * Created once per activity, but its thread is started only on the smoke screen when blowing
     * is enabled. Its running flag and its uri field, which holds that Thread, are how the start
     * code and stopAudioThread coordinate.
     */
    public MicRecordingTask audioRecorder;
    /**
     * Weight kept by the previous power in the moving average, so each new buffer contributes 10%
     * of the result.
     */
    public final double smoothing = 0.9;
    /**
     * Running average of per-buffer RMS amplitude. It starts at 0, so the first buffers ramp up
     * from silence.
     */
    public double smoothedPower;
    public double previousDb = 0;
    /**
     * About 0.0791 (2500 / 31622.8). Together with scale (about 11.11), the amplitude is
     * multiplied by about 0.878 before the logarithm.
     */
    public final double calibration = 2500.0 / Math.pow(10.0, 4.5);
    public final double scale = (1000.0 / 90.0);
    /**
     * Quiet reference level, copied from settings.noiseLevel when the smoke screen is built.
     * Levels at or below it never reach the smoke view.
     */
    public float baseDb;
    /**
     * Loudest accepted level so far. It starts at baseDb + 10 and only rises, to at most baseDb +
     * 20, so maxDb - baseDb stays positive when scaling.
     */
    public double maxDb;

    /**
     * Settings button handler: closes this screen
     */
    public void onButtonSettings(View view) {
        // Finishing hands control back to MenuActivity, whose onActivityResult then sees request
        // code 333. switchScreen also calls this with a null view, so the view must not be used.
        this.finish();
    }

    public void onButtonSkip(View view) {
        switchScreen(2);
    }

    public void onClickTutorialBoxOpen(View view) {
        tutorialOpen = false;
        tutorialButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Overrides Activity.onCreate
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        // An existing settings object is kept, and load is applied on top of it in every case.
        if (settings == null) {
            settings = new AppSettings(res);
        }
        //load app settings
        SharedPreferences sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
        settings.load(sharedPreferences);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an accelerometer, which is why every
        // register and unregister below checks sensor first.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        audioRecorder = new MicRecordingTask();
        audioRecorder.sampleRate = 8000;
        audioRecorder.owner = this;

        // load screens
        if (getIntent().getBooleanExtra("show_cigarette", false)) {
            screenState = 2;
            switchScreen(2);
        } else {
            screenState = 1;
            switchScreen(1);
        }

        Window win = getWindow();
        // Keeps the display on while this activity is visible, and paints the navigation bar
        // black, which needs the system-bar-backgrounds flag.
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setNavigationBarColor(0xFF000000);

        // Makes the hardware volume keys adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // MenuActivity.prepareNewCigarette applies its interstitial interval check only once this
        // flag is true. It reaches the preferences through the save in onPause.
        settings.wasInBoxViewOnce = true;
    }

    public final void stopAudioThread() {
        // A null thread means recording was never started or has already been stopped.
        Thread thread = (Thread) audioRecorder.uri;
        if (thread != null) {
            // Clearing running lets the start code in switchScreen and onResume spawn a fresh
            // thread next time.
            audioRecorder.running = false;

            try {
                thread.interrupt();
            } catch (Exception ignored) {
            }

            try {
                // Waits at most 50 ms so the UI thread is not held. The thread may still be
                // finishing after this returns.
                thread.join(50);
            } catch (InterruptedException ignored) {
            }
        }
        // Cleared in every case, so a later call neither interrupts nor joins an old thread.
        audioRecorder.uri = null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the activity leaves the foreground
     */
    @Override
    public final void onPause() {
        super.onPause();
        //pause components
        switch (StateIndex.of(screenState)) {
            case 2:  //Menu Activity
                break;
            case 0:  //Cigarette Box Activity
                if (boxView != null) {
                    boxView.interactionDisabled = true;
                    boxView.removeCallbacks(boxView.animationRunnable);
                }
                break;
            case 1:  //Cigarette Smoking Activity
                if (smokeView != null) {
                    smokeView.removeCallbacks(smokeView.smokeRunnable);
                    stopAudioThread();
                    if (sensor != null) {
                        sensorManager.unregisterListener(smokeView);
                    }
                }
                break;
        }
        //save the app settings
        SharedPreferences sharedPreferences = getSharedPreferences("CigaretteSimulator.sharedName", MODE_PRIVATE);
        settings.save(sharedPreferences.edit());
    }

    /*
     * Receives audio samples from the audio recording task.
     */
    public final void processAudioSamples(short[] shorts) {
        // Convert buffer data to the average magnitude value
        double power = 0;
        // Squares are taken in double, so even a full-scale sample (32767² ≈ 1.07e9) cannot
        // overflow. The square root of the mean below gives the RMS amplitude.
        for (short value : shorts) {
            power += (double) value * (double) value;
        }

        power = Math.sqrt(power / shorts.length);
        // Starting from 0, a steady RMS of 1000 gives 100 after one buffer and 190 after two.
        smoothedPower = smoothing * smoothedPower + (1 - smoothing) * power;
        // A smoothed RMS of 1000 gives 20·log10(878) ≈ 58.9 dB. When smoothedPower is 0 the log is
        // negative infinity, which the clamp below turns into 0.
        double db = Math.log10(smoothedPower * calibration * scale) * 20;
        db = Math.min(500, db);
        db = Math.max(0.0, db);
        // Now smooth out db output
        db = (previousDb + db) / 2;
        previousDb = db;

        // Only screen code 2 drives the smoke. On other screens the level is still computed and
        // previousDb still tracked.
        switch (screenState) {
            case 2:
                if (smokeView != null) {
                    // Worked example with baseDb 40 and maxDb 50. A level of 55 is within baseDb +
                    // 20, so maxDb becomes 55 and the ratio is 1.0. A level of 70 is above 60, is
                    // replaced by maxDb, and also gives 1.0. A level of 45 with maxDb 55 then
                    // gives 5/15 ≈ 0.33.
                    if (db > maxDb) {
                        // Don't allow overshooting of silly noises, like say bumping the mic during smoking.
                        // Limit range to 20 dB above the starting loudness point.
                        if (db <= baseDb + 20f)
                            maxDb = db;
                        else db = maxDb;

                    }
                    // Levels at or below baseDb never call setNewDB.
                    if (db > baseDb) {
                        // Adjust to range of 0 - 1 for smoking effect.
                        db = (db - baseDb) / (maxDb - baseDb);
                        smokeView.setNewDB(db);
                    }
                }
                break;
        }
    }

    /**
     * The order matters: tear down by the old screenState, store the new code, then build. The
     * lifecycle methods and processAudioSamples read screenState and expect it to match the layout
     * on screen.
     */
    public final void switchScreen(int screen) {
        switch (StateIndex.of(screenState)) {
            case 2:  //Menu Activity
                break;
            case 0:  //Cigarette Box Activity
                if (boxView != null) {
                    //recycle bitmaps
                    if (boxView.boxBitmap != null) {
                        boxView.boxBitmap.recycle();
                    }
                    if (boxView.openBoxBitmap != null) {
                        boxView.openBoxBitmap.recycle();
                    }
                    if (boxView.closedBoxBitmap != null) {
                        boxView.closedBoxBitmap.recycle();
                    }
                    if (boxView.cigaretteBitmap != null) {
                        boxView.cigaretteBitmap.recycle();
                    }
                    if (boxView.lighterBitmap != null) {
                        boxView.lighterBitmap.recycle();
                    }
                    if (boxView.flameBitmap != null) {
                        boxView.flameBitmap.recycle();
                    }
                    System.gc();
                }
                boxView = null;
                System.gc();
                break;
            case 1:  //Cigarette Smoking Activity
                if (smokeView != null) {
                    // The sensor is unregistered before releaseResources, so no accelerometer
                    // events reach a released view.
                    if (sensor != null) {
                        sensorManager.unregisterListener(smokeView);
                    }
                    smokeView.releaseResources();
                }
                // A null view makes onPause and onStop skip the smoke branch until a new view is
                // built.
                smokeView = null;
                break;
        }
        //switch to new screen
        screenState = screen;
        switch (StateIndex.of(screen)) {
            case 2:  //Menu Activity
                // The microphone is stopped here because onPause's teardown follows screenState,
                // which now holds this code, and that branch does nothing.
                stopAudioThread();
                onButtonSettings(null);
                break;
            case 0:  //Cigarette Box Activity
                setContentView(R.layout.activity_main_box);
                tutorialButton = findViewById(R.id.linearLayoutTutorialButton);
                boxView = findViewById(R.id.activity_cigarette_box_view);
                boxView.mainActivity = this;

                //init screen
                boxView.interactionDisabled = false;
                boxView.boxState = 1;
                boxView.idleStartTime = 0L;
                boxView.lastFrameTime = 0L;

                // Removing pending callbacks before posting keeps a single animation chain
                // running. Setting lastFrameTime to now starts the first frame's elapsed time near
                // zero.
                boxView.removeCallbacks(boxView.animationRunnable);
                boxView.lastFrameTime = System.currentTimeMillis();
                boxView.post(boxView.animationRunnable);
                boxView.invalidate();
                break;
            case 1:  //Cigarette Smoking Activity
                // Once this is set, the box screen's onResume stops showing the take-out hint.
                settings.takeOutCigarette = true;
                setContentView(R.layout.activity_main_smoke);
                smokeView = findViewById(R.id.activity_cigarette_smoke_view);
                smokeView.setSpeedListener(this);
                smokeView.setMainActivity(this);
                if (sensor != null) {
                    sensorManager.registerListener(smokeView, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
                // The not-running guard, repeated in onResume, keeps a second recorder thread from
                // starting.
                if (settings.blowOn) {
                    //  Start the recording if its not already going.
                    if (!audioRecorder.running) {
                        audioRecorder.running = true;
                        Thread thread = new Thread(audioRecorder);
                        audioRecorder.uri = thread;
                        thread.start();
                    }
                }

                smokeView.startSmoke(true);

                // Apply the saved settings
                smokeView.soundMute = settings.soundMute;
                smokeView.smokingSpeed = settings.smokingSpeed;
                smokeView.invalidate();
                // maxDb starts 10 above the calibrated level from the menu's sensitivity bar, and
                // processAudioSamples lets it grow to 20 above.
                baseDb = settings.noiseLevel;
                maxDb = baseDb + 10;

                if (settings.blowOn) {
                    // Setting the flag shows the blow hint only once.
                    if (!settings.blowToSmokeToast) {
                        settings.blowToSmokeToast = true;
                        Toast.makeText(this, R.string.toast_smoking_blow, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!settings.touchToSmokeToast) {
                        Toast.makeText(this, R.string.toast_smoking_touch, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        switch (StateIndex.of(screenState)) {
            case 2:  //Menu Activity
                break;
            case 0:  //Cigarette Box Activity
                //init screen
                boxView.interactionDisabled = false;
                boxView.boxState = 1;
                boxView.idleStartTime = 0L;
                boxView.lastFrameTime = 0L;

                boxView.removeCallbacks(boxView.animationRunnable);
                boxView.lastFrameTime = System.currentTimeMillis();
                boxView.post(boxView.animationRunnable);
                boxView.invalidate();
                // The hint repeats on every resume until the smoke screen has been reached once.
                if (!settings.takeOutCigarette) {
                    Toast.makeText(MainActivity.this, R.string.toast_take_out_cigarette, Toast.LENGTH_SHORT).show();
                }

                //Hide the tutorial button.
                tutorialButton.setVisibility(View.INVISIBLE);
                break;
            case 1:  //Cigarette Smoking Activity
                if (smokeView != null) {
                    // Restarts what onPause stopped: smoke rendering, the microphone thread if
                    // blowing is on, and the accelerometer listener.
                    smokeView.startSmoke(false);
                    //set sound mute
                    smokeView.soundMute = settings.soundMute;
                    smokeView.smokingSpeed = settings.smokingSpeed;
                    smokeView.invalidate();
                    if (settings.blowOn) {
                        //  Start the recording if its not already going.
                        if (!audioRecorder.running) {
                            audioRecorder.running = true;
                            Thread thread = new Thread(audioRecorder);
                            audioRecorder.uri = thread;
                            thread.start();
                        }
                    }
                    if (sensor != null) {
                        sensorManager.registerListener(smokeView, sensor, SensorManager.SENSOR_DELAY_GAME);
                    }
                }
                break;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        switch (StateIndex.of(screenState)) {
            case 2:  //Menu Activity
                break;
            case 0:  //Cigarette Box Activity
                break;
            case 1:  //Cigarette Smoking Activity
                if (smokeView != null) {
                    // Smoke resources are released on stop. The runnable, microphone and sensor
                    // were already stopped in onPause.
                    smokeView.releaseResources();
                }
                break;
        }
    }
}
