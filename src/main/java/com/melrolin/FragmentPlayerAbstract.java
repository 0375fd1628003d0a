/*
 * Base for player screens; it drives their views from a media session hosted by PlaybackService.
 * onStart connects a MediaBrowserCompat, and on connection it builds a MediaControllerCompat,
 * registers mediaCallback, and replays the current state and metadata. Only then does it wire the
 * buttons to the transport controls. mediaCallback turns playback state into the subclass hooks
 * onBuffering, setSpeed and onProgress plus onResumed or onPaused. It turns metadata into
 * onDuration and onNewSong. onPause/onResume toggle the callback, and onStop disconnects and drops
 * the controller. Subclasses supply a layout with the expected view ids and the play/pause images.
 */
package com.melrolin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melrolin.media.PlaybackService;
import com.melrolin.media.SongInfo;

public abstract class FragmentPlayerAbstract extends Fragment {
    private ImageButton vPlayButton;
    private ImageButton vREWButton;
    private ImageButton vFWDButton;
    private ImageButton vNEXTButton;
    private ImageButton vPREVButton;
    protected TextView vStatus;
    private TextView vTitle;
    /**
     * Reflects the last state shown. The play button sends play when this is true and pause
     * otherwise.
     */
    private boolean isPaused = false;
    protected Context mContext;
    /**
     * While true, onStatusMessage leaves the message visible instead of hiding it after a delay.
     * An error sets it and a new song clears it.
     */
    private boolean stickyStatus = false;
    private SongInfo mLastSongInfo = new SongInfo();
    /**
     * Receives METADATA_KEY_DURATION cast to int.
     */
    abstract void onDuration(int progress);

    /**
     * Receives the playback position cast to int.
     */
    abstract void onProgress(int progress);

    /**
     * Receives the state's buffered position cast to int, and only while the state is
     * STATE_BUFFERING.
     */
    abstract void onBuffering(int percentsBuffered);

    abstract int getPauseImageResource();

    abstract int getPlayImageResource();

    protected abstract void setSpeed(float rate);

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    /**
     * Protected so subclasses can send actions. It is null until the browser has connected, so
     * callers must check it or run only after connection.
     */
    protected MediaControllerCompat.TransportControls controls;
    private MediaMetadataCompat metadata;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        vTitle = getView().findViewById(R.id.textView1);
        vPlayButton = getView().findViewById(R.id.playpausebutton);
        // The next, rewind, forward and previous buttons may be missing from a layout and are
        // null-checked below; the play button and title are expected to exist.
        vNEXTButton = getView().findViewById(R.id.button4);
        vREWButton = getView().findViewById(R.id.button2);
        vFWDButton = getView().findViewById(R.id.button3);
        vPREVButton = getView().findViewById(R.id.button1);
        vStatus = getView().findViewById(R.id.textView5);

        // The browser is only created here; connect() happens in onStart, so the callback below
        // runs after the fragment has started.
        mediaBrowser = new MediaBrowserCompat(getContext(),
                new ComponentName(getContext(), PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                        try {
                            mediaController = new MediaControllerCompat(getContext(), token);
                            controls = mediaController.getTransportControls();
                            mediaController.registerCallback(mediaCallback);
                            // Replaying the current state and metadata makes the buttons and text
                            // right at once, instead of waiting for the next change from the
                            // service.
                            mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
                            if (mediaController.getMetadata() != null) {
                                mediaCallback.onMetadataChanged(mediaController.getMetadata());
                            }
                            // Listeners are set only inside onConnected, so controls is never null
                            // when a button is clicked.
                            vPlayButton.setOnClickListener(v -> {
                                if (isPaused) {
                                    controls.play();
                                } else {
                                    controls.pause();
                                }
                            });
                            if (vREWButton != null)
                                vREWButton.setOnClickListener(v -> {
                                    controls.rewind();
                                });
                            if (vFWDButton != null)
                                vFWDButton.setOnClickListener(v -> {
                                    controls.fastForward();
                                });

                            if (vNEXTButton != null)
                                vNEXTButton.setOnClickListener(v -> {
                                    // Next uses the custom action "realnext" instead of
                                    // skipToNext; PlaybackService decides what it does.
                                    controls.sendCustomAction("realnext", null);
                                });

                            if (vPREVButton != null)
                                vPREVButton.setOnClickListener(v -> {
                                    controls.skipToPrevious();
                                });

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);

        // Prepare animations
        final LayoutTransition transitioner = new LayoutTransition();
        // The layout transition is installed only when the layout has this container.
        if (getView().findViewById(R.id.linearLayout4) != null) {
            ((ViewGroup) getView().findViewById(R.id.linearLayout4)).setLayoutTransition(transitioner);
        }
        Animator animIn = ObjectAnimator.ofFloat(null, "rotationY", 90, 0)
                .setDuration(transitioner.getDuration(LayoutTransition.APPEARING));
        animIn.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator anim) {
                final View view = (View) ((ObjectAnimator) anim).getTarget();
                view.setRotationY(0);
            }
        });
        // Disappearing children turn about the X axis from 0 to 90 degrees. The end listener
        // resets rotationX so a view that is shown again is not left turned.
        Animator animOut = ObjectAnimator.ofFloat(null, "rotationX", 0f, 90f)
                .setDuration(transitioner.getDuration(LayoutTransition.DISAPPEARING));
        animOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator anim) {
                final View view = (View) ((ObjectAnimator) anim).getTarget();
                view.setRotationX(0f);
            }
        });
        ObjectAnimator animFade = ObjectAnimator.ofFloat(null, "alpha", 0, 1).setDuration(30);
        animFade.setStartDelay(0);
        animFade.setInterpolator(new LinearInterpolator());
        // A null appearing animator means children appear at once without animation.
        transitioner.setAnimator(LayoutTransition.APPEARING, null);
        transitioner.setAnimator(LayoutTransition.DISAPPEARING, animOut);

    }

    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                onBuffering((int) state.getBufferedPosition());
            }
            // Speed and position are pushed on every state change, whatever the state.
            setSpeed(state.getPlaybackSpeed());
            onProgress((int) state.getPosition());
            switch (state.getState()) {
                // Buffering is treated like playing, so the pause image stays shown while data
                // loads.
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                    onResumed();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    // stickyStatus is set before onStatusMessage runs, so the error text is not
                    // hidden after the usual delay.
                    stickyStatus = true;
                    onPaused();
                    onStatusMessage(String.valueOf(state.getErrorMessage()));
                    break;
                default:
                    onPaused();
            }
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            extras.getBoolean("stream", false);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            FragmentPlayerAbstract.this.metadata = metadata;
            // Duration is a long in the metadata and is cast to int for the hooks.
            int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            onDuration(duration);
            onNewSong(metadata);

        }
    };

    protected void onNewSong(MediaMetadataCompat metadata) {
        vTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // A new track clears an error's stickiness, so later messages hide themselves again.
        stickyStatus = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The controller is null before the first connection and after onStop, hence the check;
        // while paused the UI gets no updates.
        if (mediaController != null) mediaController.unregisterCallback(mediaCallback);


    }

    protected void onPaused() {
        vPlayButton.setImageResource(getPlayImageResource());
        isPaused = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaController != null) mediaController.registerCallback(mediaCallback);

    }

    protected void onResumed() {
        if (vStatus != null) {
            vStatus.setText("");
            vStatus.setVisibility(View.GONE);
        }
        // While playing, the button shows the pause image, since a click will pause.
        vPlayButton.setImageResource(getPauseImageResource());
        isPaused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with disconnect() in onStop; each start makes a new connection, and onConnected
        // sets up the controller again.
        mediaBrowser.connect();
    }

    protected void onStatusMessage(String message) {
        vStatus.setText(message);
        vStatus.setVisibility(View.VISIBLE);
        // The timestamp tag identifies this message. The delayed task hides the view only if the
        // tag still holds the same value, compared after unboxing. Example: messages at t=1000 and
        // t=1800 ms; the first task fires at 2500, sees 1800 and does nothing; the second hides
        // the view at 3300.
        Long set = System.currentTimeMillis();
        vStatus.setTag(set);
        if (!stickyStatus) vStatus.postDelayed(() -> {
            if (set == (long) vStatus.getTag()) vStatus.setVisibility(View.GONE);
        }, 1500);
    }

    @Override
    public void onStop() {
        super.onStop();
        mediaBrowser.disconnect();
        if (mediaController != null) mediaController.unregisterCallback(mediaCallback);
        // Cleared so onResume and onPause do nothing until the next onConnected sets a new
        // controller.
        mediaController = null;
    }

    /**
     * Empty default so subclasses can override it.
     */
    protected void onChapterChanged(int i, String chapterURL) {

    }
}
