/*
 * Plays short sounds preloaded into a SoundPool, keyed by caller-chosen integers. loadSound must
 * run for a key before playSound can sound it.
 */
package com.torrodor.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public final class SoundPlayer {

    private Activity activity;
    private AudioManager audioManager;
    private SoundPool soundPool;
    private HashMap soundMap;

    public SoundPlayer(Activity activity) {
        this.activity = activity;
        // Allows up to four sounds at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundMap = new HashMap();
        audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Unloaded keys are ignored. Volume is the music stream's current level over its maximum, so 7
     * of 15 plays at about 0.47 on both channels.
     */
    public final void playSound(int key) {
        if (soundMap.containsKey(key)) {
            int streamVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = (float) streamVolume / maxVolume;
            int soundId = (Integer) soundMap.get(key);
            soundPool.play(soundId, volume, volume, 1, 0, 1.0F);
        }
    }

    public final void loadSound(int key, int resId) {
        // SoundPool loads asynchronously, so a playSound right after this may not sound yet.
        // Reusing a key replaces its sound id.
        soundMap.put(key, soundPool.load(activity, resId, 1));
    }
}
