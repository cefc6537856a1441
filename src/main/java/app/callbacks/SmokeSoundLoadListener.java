/*
 * When the SoundPool finishes loading, plays smokeView.soundId looping forever (loop -1) at zero
 * volume and normal rate, whatever the status, and stores the stream id in activeStreamId.
 */
package app.callbacks;

import android.media.SoundPool;

import com.zalbedex.virtualcigarettesimulator.CigaretteSmokeView;

public final class SmokeSoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final CigaretteSmokeView smokeView;

    public SmokeSoundLoadListener(CigaretteSmokeView view) {
        this.smokeView = view;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        this.smokeView.activeStreamId = soundPool.play(this.smokeView.soundId, 0.0f, 0.0f, 0, -1, 1.0f);
    }
}
