/*
 * Runnable with two jobs, picked by the constructor. The no-argument form sets mode 0: run opens
 * an AudioRecord at sampleRate and feeds 20 ms chunks to the owning MainActivity while running
 * stays true. It then stops and releases the recorder, and reports any failure on the UI thread.
 * The five-argument form sets mode 1 and parks its arguments in the same fields, so run can
 * forward them to the holder's callback.
 */
package app.callbacks;

import android.net.Uri;
import android.os.Bundle;

import tasks.ActivityTask;

import com.zalbedex.virtualcigarettesimulator.MainActivity;

import tabs.RelationshipCallbackHolder;

public final class MicRecordingTask implements Runnable {
    public final int mode;
    public Object owner;
    public int sampleRate;
    public Object uri;
    public boolean running;
    public Object recorder;

    /**
     * Sets nothing else. Before run, owner must be a MainActivity and sampleRate and running must
     * be set, or the cast fails or no samples are read.
     */
    public MicRecordingTask() {
        this.mode = 0;
    }

    /**
     * relationship goes into sampleRate, uri into uri, checkOnly into running and extras into
     * recorder, matching the casts in run.
     */
    public MicRecordingTask(RelationshipCallbackHolder owner, int relationship, Uri uri, boolean checkOnly, Bundle extras) {
        this.mode = 1;
        this.owner = owner;
        this.sampleRate = relationship;
        this.uri = uri;
        this.running = checkOnly;
        this.recorder = extras;
    }

    @Override
    public void run() {
        switch (mode) {
            default -> {
                RelationshipCallbackHolder holder = (RelationshipCallbackHolder) owner;
                holder.callback.onRelationshipValidationResult(sampleRate, (Uri) uri, running, (Bundle) recorder);
            }
            case 0 -> {
                MainActivity activity = (MainActivity) this.owner;
                int desiredRate = this.sampleRate;
                // desiredRate / 50 samples is 20 ms of audio; e.g. 8000 Hz gives 160 shorts.
                short[] buffer = new short[desiredRate / 50];
                int minBufferBytes = android.media.AudioRecord.getMinBufferSize(desiredRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                try {
                    // The recorder buffer is at least sampleRate bytes, half a second of 16-bit
                    // mono. A smaller minimum or a negative error code is replaced, e.g. 8000 Hz
                    // with a 640-byte minimum uses 8000.
                    int chosenMinBuffer = minBufferBytes < desiredRate ? desiredRate : minBufferBytes;
                    try {
                        this.recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, chosenMinBuffer);
                    } catch (IllegalArgumentException e) {
                        int fallbackRate = this.sampleRate;
                        minBufferBytes = android.media.AudioRecord.getMinBufferSize(fallbackRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                        chosenMinBuffer = minBufferBytes < fallbackRate ? fallbackRate : minBufferBytes;
                        try {
                            this.recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, chosenMinBuffer);
                        } catch (IllegalArgumentException exception) {
                            // last attempt at 44.1 kHz
                            this.sampleRate = 44100;
                            // The read size follows the new rate: 882 samples, still 20 ms.
                            buffer = new short[44100 / 50];
                            minBufferBytes = android.media.AudioRecord.getMinBufferSize(this.sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
                            chosenMinBuffer = minBufferBytes < this.sampleRate ? this.sampleRate : minBufferBytes;
                            try {
                                this.recorder = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, chosenMinBuffer);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                    // If every constructor threw, recorder stays null and this throw sends control
                    // to the catch.
                    if (this.recorder == null) {
                        throw new Exception();
                    }
                    ((android.media.AudioRecord) this.recorder).startRecording();
                    // Each pass reads one chunk, hands it to the activity, then sleeps 20 ms.
                    // Interruptions are ignored, so only clearing running ends the loop.
                    while (running) {
                        ((android.media.AudioRecord) this.recorder).read(buffer, 0, buffer.length);
                        activity.processAudioSamples(buffer);
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                    ((android.media.AudioRecord) this.recorder).stop();
                    ((android.media.AudioRecord) this.recorder).release();
                    // Cleared so the field never holds a released recorder.
                    this.recorder = null;
                } catch (Throwable t) {
                    // Any failure, including startRecording or read errors, releases the recorder
                    // and is reported to the activity on the UI thread.
                    if (this.recorder != null) {
                        ((android.media.AudioRecord) this.recorder).release();
                        this.recorder = null;
                    }
                    activity.runOnUiThread(new ActivityTask(activity, 18));
                }
            }
        }
    }
}
