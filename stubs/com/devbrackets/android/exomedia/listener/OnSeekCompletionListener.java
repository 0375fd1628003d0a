/*
 * Stand-in for ExoMedia's OnSeekCompletionListener (see ../AudioPlayer.java).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnSeekCompletionListener {
    void onSeekComplete();
}
