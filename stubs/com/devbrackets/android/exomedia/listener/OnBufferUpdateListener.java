/*
 * Stand-in for ExoMedia's OnBufferUpdateListener (see ../AudioPlayer.java).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
