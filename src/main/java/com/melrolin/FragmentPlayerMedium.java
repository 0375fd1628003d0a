/*
 * Player screen with a seek bar, elapsed and total time labels, a speed label and an overflow
 * popup menu. Hooks from the base class drive the seek bar: onNewSong sets its max to the track
 * duration, onProgress moves it, and onBuffering sets the secondary progress. onProgressChanged
 * redraws both time labels from the bar. While the user drags, automatic moves are suspended, and
 * on release a seekTo is sent. Tapping linearLayout4 replaces the player in R.id.fragment1 with
 * FragmentPlayerSmall.
 */
package com.melrolin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.Misc;

public class FragmentPlayerMedium extends FragmentPlayerAbstract implements SeekBar.OnSeekBarChangeListener {
	private TextView vSpeedText;
	private SeekBar vSeekBar;
	private TextView vProgress;
	private TextView vDuration;
	/**
	 * True between touch start and stop, so playback updates don't move the thumb under the user's
	 * finger.
	 */
	private boolean mIsSeekBarBeingTouched = false;
	/**
	 * One builder is reused for both time labels; it is emptied before each format.
	 */
	private StringBuilder timeBuilder = new StringBuilder();


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		vSpeedText = ((TextView) getView().findViewById(R.id.textView4));

		vSeekBar = ((SeekBar) getView().findViewById(R.id.seekBar1));
		vSeekBar.setOnSeekBarChangeListener(this);
		vProgress = getView().findViewById(R.id.textView2);
		vDuration = getView().findViewById(R.id.textView3);

		// The container is optional; when present, tapping it swaps this player for the small one,
		// with a fade.
		if (getView().findViewById(R.id.linearLayout4) != null)

			getView().findViewById(R.id.linearLayout4).setOnClickListener(view -> {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				ft.replace(R.id.fragment1, Fragment.instantiate(getActivity(), FragmentPlayerSmall.class.getName()));
				ft.commit();
			});

		if (getView().findViewById(R.id.button7) != null) {
			getView().findViewById(R.id.button7).setOnClickListener(view -> {

				PopupMenu popup = new PopupMenu(getActivity(), view);

				// Inflating the Popup using xml file

				popup.inflate(R.menu.popup_player);

				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				// The two speed items are shown only on API level 16 (JELLY_BEAN) or higher.
				boolean changeSpeed = (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN);

				popup.getMenu().findItem(R.id.item2).setVisible(changeSpeed);
				popup.getMenu().findItem(R.id.item3).setVisible(changeSpeed);


				// Delete is offered only when Playback reports a current episode, that is, an id
				// other than -1.
				popup.getMenu().findItem(R.id.item6).setVisible(Playback.currentId() != -1);

				popup.setOnMenuItemClickListener(item -> {
					switch (item.getItemId()) {
					case R.id.item1:
						// Start fullscreen
						getActivity().startActivity(new Intent(getActivity(), ActivityFullscreen.class));
						break;
					case R.id.item2:
						Bundle params = new Bundle();
						// Speed changes go to the service as custom actions; the new rate comes
						// back through setSpeed.
						controls.sendCustomAction("increasespeed", null );
						break;
					case R.id.item3:
						controls.sendCustomAction("resetspeed", null );
						break;
					case R.id.item5:
						Intent intent = new Intent(getActivity(), ActivityEpisodeBrowser.class);
						intent.putExtra("startID", Playback.currentId());
						intent.setData(DB.Episode.CONTENT_URI);
						// The browser is limited to the single current episode row.
						intent.putExtra("selection", "_id = ?");
						intent.putExtra("selectionArgs",
								new String[] { String.valueOf(Playback.currentId()) });
						startActivity(intent);
						break;
					case R.id.item6:
						CommonMethods.deletePodcast(getActivity().getApplicationContext(), Playback.currentId());
						break;

					}
					return true;
				});
				popup.show();//showing popup menu
			});

			// A long press skips the menu and opens fullscreen directly.
			getView().findViewById(R.id.button7).setOnLongClickListener(view -> {
				getActivity().startActivity(new Intent(getActivity(), ActivityFullscreen.class));
				return true;
			});

		}

	}

	@Override
	protected void onBuffering(int percentsBuffered) {
		if (vSeekBar != null) {
			// Scales a 0–100 value to the bar's range. Example: 50 with max 300000 gives 150000.
			vSeekBar.setSecondaryProgress((int) ((percentsBuffered / 100.0) * vSeekBar.getMax()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_player_medium, container, false);
	}

	@Override
	protected void onNewSong(MediaMetadataCompat metadata) {
		super.onNewSong(metadata);
		// Max is the duration in milliseconds, the same unit as the positions, so progress equals
		// the playback position.
		vSeekBar.setMax((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
	}

	@Override
	void onDuration(int progress) {
	}

	@Override
	void onProgress(int progress) {
		// The bar moves only when the whole-second value changes. Example: at 12500, a report of
		// 12900 gives 12 == 12 and is skipped; 13100 gives 13 and updates it.
		if (vSeekBar != null && !mIsSeekBarBeingTouched && vSeekBar.getProgress() / 1000 != progress / 1000) {
			vSeekBar.setProgress(progress);
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Percentage rounded to one decimal. Example: progress 45000 of max 300000 gives 0.15
			// * 1000 = 150, rounded to 150, then 15.0 and "15.0%".
			onStatusMessage(Math.round((double) seekBar.getProgress() / (double) seekBar.getMax() * 100 * 10) / 10.0 + "%");
		}
		timeBuilder.setLength(0);
		timeBuilder = Misc.formatMediaTime(timeBuilder, seekBar.getProgress());
		vProgress.setText(timeBuilder.toString());
		timeBuilder.setLength(0);
		// The total label is rewritten on every change, so it follows setMax once the progress
		// moves.
		timeBuilder = Misc.formatMediaTime(timeBuilder, vSeekBar.getMax());
		vDuration.setText(timeBuilder.toString());
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		mIsSeekBarBeingTouched = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		mIsSeekBarBeingTouched = false;
		if (vStatus != null) vStatus.setText(null);
		// No seek is sent before connection, when controls is still null.
		if (controls != null) controls.seekTo(bar.getProgress());
	}

	@Override
	protected void setSpeed(float rate) {
		// The label appears only above normal speed. Example: 1.5 shows "1.5x", while 1.0 or lower
		// clears it.
		if (rate > 1.0f) {
			vSpeedText.setText(String.format("%.1fx", rate));
		} else {
			vSpeedText.setText(null);
		}
	}

	@Override
	int getPauseImageResource() {
		return R.drawable.ic_pause_white_48dp;
	}

	@Override
	int getPlayImageResource() {
		return R.drawable.ic_play_arrow_48dp;
	}
}
