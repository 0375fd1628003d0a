/*
 * Holds shared string constants: intent actions for player commands, one broadcast action, one
 * preference key and short intent extra keys. As interface fields they are public, static and
 * final even without the modifiers. Senders and receivers must use these exact values.
 */
package com.melrolin.media;

public interface PlayerCommands {
    public static final String COMMAND_FWD = "com.melrolin.fwd";
    public static final String COMMAND_RWD = "com.melrolin.rwd";
    public static final String COMMAND_BACK = "com.melrolin.back";
    public static final String COMMAND_SKIP = "com.melrolin.skip";
    public static final String COMMAND_TOGGLEPLAY = "com.melrolin.toggleplay";
    public static final String COMMAND_PAUSE = "com.melrolin.pause";
    /**
     * The value ends in "handlePlay", not "play", so anything matching it must use this exact
     * string.
     */
    public static final String COMMAND_PLAY = "com.melrolin.handlePlay";
    public static final String COMMAND_SHUTDOWN = "com.melrolin.shutdown";
    public static final String COMMAND_SHUTDOWN_IF_PAUSED = "com.melrolin.shutdownifpaused";
    public static final String COMMAND_SHUTDOWN_IF_STREAM = "com.melrolin.shutdownifstream";
    public static final String COMMAND_SEEKTO = "com.melrolin.seekto";
    public static final String COMMAND_PAUSED_BY_NOISY = "com.melrolin.pausedbynoisy";
    public static final String COMMAND_INCREASE_SPEED = "com.melrolin.increasespeed";
    public static final String COMMAND_RESET_SPEED = "com.melrolin.resetspeed";
    public static final String BROADCAST_UPDATE_PLAYER = "com.melrolin.updateplayer";
    /**
     * A preference key, not an intent action.
     */
    public static final String PREFS_LASTPLAYED = "lastplayed";
    // Extras
    public static final String EXTRA_STATUSMESSAGE = "sts";
    public static final String EXTRA_SEEK_TO = "sto";
    public static final String EXTRA_CURRENT_SONG = "extcs";
}
