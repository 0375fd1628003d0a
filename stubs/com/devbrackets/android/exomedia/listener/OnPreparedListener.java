/*
 * Stand-in for ExoMedia's OnPreparedListener (see ../AudioPlayer.java).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
