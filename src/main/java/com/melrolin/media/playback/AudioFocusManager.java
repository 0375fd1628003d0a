/*
 * Tracks audio focus for a Playback, requesting it with the API that matches the device's Android
 * version and pausing or resuming playback as focus changes. requestFocus clears the resume flag,
 * asks the AudioManager for focus and records whether it was granted. The shared listener then
 * keeps that flag current on later changes. A transient loss pauses active playback and remembers
 * to resume, a regain resumes only when that was remembered and nothing is playing, and a
 * permanent loss pauses without remembering.
 */
package com.melrolin.media.playback;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public class AudioFocusManager {

    private AudioAttributes playbackAttributes;
    private AudioManager audioManager;
    private AudioFocusRequest.Builder audioFocusRequestBuilder;
    private Playback playback;
    /**
     * Set only when a transient loss paused active playback; cleared when playback resumes on
     * regain or when a new request starts.
     */
    private boolean resumeOnFocusGain;
    /**
     * Holds the result of the last request, updated by focus changes and cleared by
     * abandonAudioFocus.
     */
    private boolean granted;

    /**
     * Focus codes not listed here leave both flags unchanged.
     */
    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangedListener = focusChange -> {
        switch (focusChange) {
            // Ducking is handled like a transient loss: playback pauses instead of getting
            // quieter.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playback.isPlaying()) {
                    playback.handlePause();
                    resumeOnFocusGain = true;
                }
                granted = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocusGain && !playback.isPlaying()) {
                    playback.handlePlay();
                    resumeOnFocusGain = false;
                }
                granted = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Also pauses when prepared but not playing; handlePause itself ignores an
                // unprepared player.
                if (playback.isPlaying() || playback.isPrepared()) {
                    playback.handlePause();
                }
                granted = false;
                break;
        }
    };

    public AudioFocusManager(AudioManager audioManager, Playback playback) {
        this.audioManager = audioManager;
        this.playback = playback;
    }

    /**
     * Get the AudioFocus using Android specific features, for API 26+
     */
    @TargetApi(26)
    private int requestFocusApi26() {
        playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // With delayed gain off, the request is answered immediately. Because willPauseWhenDucked
        // is set, the system reports ducking to the listener instead of lowering the volume
        // itself.
        audioFocusRequestBuilder =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(onAudioFocusChangedListener);

        return audioManager.requestAudioFocus(audioFocusRequestBuilder.build());
    }

    /**
     * Get the AudioFocus using Android specific features, for API 21+
     */
    @TargetApi(21)
    private int requestFocusApi21() {
        // API 21 to 25 use the same stream-based request as older versions.
        return requestFocusApi8();
    }

    /**
     * Get the AudioFocus using Android specific features, for API < 21
     */
    @TargetApi(8)
    private int requestFocusApi8() {
        return audioManager.requestAudioFocus(
                onAudioFocusChangedListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );
    }

    /**
     * Release the AudioFocus
     */
    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(onAudioFocusChangedListener);
        // Cleared regardless of what the AudioManager returns.
        granted = false;
    }

    /**
     * Whether audio focus is currently granted
     */
    public boolean hasGrantedFocus() {
        return granted;
    }

    public boolean requestFocus() {
        // Drops any pending resume so an earlier transient pause is not resumed after a fresh
        // request.
        resumeOnFocusGain = false;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = requestFocusApi26();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = requestFocusApi21();
        } else {
            result = requestFocusApi8();
        }
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED counts as not granted.
        granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return granted;
    }
}
