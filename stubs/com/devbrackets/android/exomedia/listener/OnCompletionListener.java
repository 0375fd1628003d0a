/*
 * Stand-in for ExoMedia's OnCompletionListener (see ../AudioPlayer.java).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
