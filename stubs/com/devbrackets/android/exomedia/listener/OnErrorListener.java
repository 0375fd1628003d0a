/*
 * Stand-in for ExoMedia's OnErrorListener (see ../AudioPlayer.java).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
