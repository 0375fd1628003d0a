package com.melrolin.utils;

import android.content.Context;
import android.media.AudioManager;

public class AdSoundAdjuster {
    private static AdSoundAdjuster instance;
    private AudioManager audioManager;
    /**
     * Stays 0 until setMuted runs, so calling restoreSettings first sets the music stream to
     * volume 0.
     */
    private int originalVolume = 0;
    private boolean muted = false;

    private AdSoundAdjuster(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @param context Any context; only its Application Context is kept.
     * @return Singleton instance.
     */
    public static synchronized AdSoundAdjuster getInstance(Context context) {
        if (instance == null) {
            // Call ".getApplicationContext()"
            instance = new AdSoundAdjuster(context.getApplicationContext());
        }
        return instance;
    }

    public void restoreSettings() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        muted = false;
    }

    /**
     * Saves original volume and sets the mute.
     */
    public void setMuted() {
        // A second setMuted before restoreSettings keeps the volume saved by the first call.
        if (!muted) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            muted = true;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
