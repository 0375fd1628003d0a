/*
 * Compact player that gives FragmentPlayerAbstract its own layout and play/pause icons and ignores
 * buffering, duration, progress and speed updates. When the activity is created it tells a
 * Melrolin host that the player is collapsed. Tapping linearLayout4 marks the host as expanded and
 * swaps FragmentPlayerMedium into the fragment1 container with a fade.
 */
package com.melrolin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

public class FragmentPlayerSmall extends FragmentPlayerAbstract {

    /**
     * Buffering, duration, progress and speed callbacks have empty bodies, so this variant shows
     * none of those values.
     */
    @Override
    void onBuffering(int buffering) {
    }

    @Override
    void onDuration(int secondsDuration) {
    }

    @Override
    void onProgress(int secondsProgress) {
    }

    @Override
    protected void setSpeed(float speed) {
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Final so the click listener below can capture it; null when the host is not Melrolin, in
        // which case a click only swaps the fragment.
        final Melrolin finalMelrolinActivity;
        if (getActivity() instanceof Melrolin) {
            finalMelrolinActivity = (Melrolin) getActivity();
            finalMelrolinActivity.userWantsPlayerExpanded(false);
        } else {
            finalMelrolinActivity = null;
        }
        getView().findViewById(R.id.linearLayout4).setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalMelrolinActivity != null) {
                            finalMelrolinActivity.userWantsPlayerExpanded(true);
                        }
                        // Any exception from building or committing the transaction is only
                        // printed, and the small player stays in place.
                        try {
                            FragmentTransaction fragmentTransaction = getFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android
                                    .R.anim.fade_out);
                            fragmentTransaction.replace(R.id.fragment1, FragmentPlayerMedium.
                                    instantiate(getActivity(), FragmentPlayerMedium.class.getName()));
                            fragmentTransaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_player_small, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drawables this variant supplies for the pause and play states.
     */
    @Override
    int getPauseImageResource() {
        return R.drawable.ic_pause_white_36dp;
    }

    @Override
    int getPlayImageResource() {
        return R.drawable.ic_play_arrow_36dp;
    }
}
