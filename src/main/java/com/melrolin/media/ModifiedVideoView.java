/*
 * VideoView that tells one optional listener when playback starts or pauses, calling it only after
 * the superclass has handled the start or pause.
 */
package com.melrolin.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ModifiedVideoView extends VideoView {

    interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    /**
     * At most one listener; a new call to the setter replaces it, and null turns the callbacks
     * off.
     */
    private PlayPauseListener mListener;

 
    public ModifiedVideoView(Context context) {
        super(context);
    }

    public ModifiedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModifiedVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void pause() {
        super.pause();

        if (mListener != null) {
            mListener.onPause();
        }
    }


    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();


        if (mListener != null) {
            mListener.onPlay();
        }
    }
}
