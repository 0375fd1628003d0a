/*
 * Extends the medium player with the current episode's description and a spinner of its chapters.
 * Each onNewSong starts a loadData task for Playback.currentId(). On a background thread the task
 * reads the episode's ep_description and the chapter rows whose cp_ep matches that episode's
 * ep_hash. onPostExecute then shows the description, sets a chapter-title adapter on the spinner
 * or hides it when there are none, and closes the cursor of the adapter it replaces.
 */
package com.melrolin;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;

public class FragmentPlayerLarge extends FragmentPlayerMedium implements AdapterView.OnItemSelectedListener {

	private Spinner vSpinner;
	private TextView vDescription;
	private Context mContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		vSpinner = getView().findViewById(R.id.spinner1);
		vDescription = getView().findViewById(R.id.textView6);
	}

	@Override
	protected void onChapterChanged(int position, String chapterURL) {
		super.onChapterChanged(position, chapterURL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_player_large, container, false);
	}

	boolean firstStart = true;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (firstStart) {
			firstStart = false;
		}
	}

	@Override
	protected void onNewSong(MediaMetadataCompat metadata) {
		super.onNewSong(metadata);
		// A new task is started for every track change, with the id that Playback reports at that
		// moment.
		new loadData().execute(Playback.currentId());
	}

	private class loadData extends AsyncTask<Long, Void, Void> {

		private String description;
		private SimpleCursorAdapter adapter = null;

		@Override
		protected Void doInBackground(Long... params) {
			final long guid = params[0];

			// Load description
			Cursor cursor = mContext.getContentResolver()
					.query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[] { String.valueOf(guid) }, null);
			// If no episode row matches, description stays null and the text view is cleared.
			if (cursor.moveToFirst()) {
				description = cursor.getString(cursor.getColumnIndex("ep_description"));
			}
			cursor.close();

			// The subquery maps the episode's _id to its ep_hash, because chapter rows are keyed
			// by that hash in cp_ep.
			Cursor cursor2 = mContext.getContentResolver().query(DB.Chapter.CONTENT_URI, null,
					"cp_ep = (select ep_hash FROM episode WHERE _id = ? LIMIT 1)",
					new String[] { String.valueOf(guid) }, null);
			// A non-empty chapter cursor stays open because the adapter now owns it. An empty one
			// is closed here and adapter stays null, which hides the spinner.
			if (cursor2.getCount() > 0) {
				adapter = new SimpleCursorAdapter(mContext, android.R.layout.simple_spinner_item, cursor2,
						new String[] { "cp_tt" }, new int[] { android.R.id.text1 }, 0);
			} else {
				cursor2.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the fragment is gone, changeCursor(null) closes the chapter cursor the adapter
			// holds, since nothing will display it.
			if (isDetached() || !isAdded()) {
				if (adapter != null)
					adapter.changeCursor(null);
				return;
			}
			vDescription.setText(description);
			// The previous adapter is swapped out first and its cursor closed afterwards, so the
			// spinner never shows a closed cursor.
			Object old = vSpinner.getAdapter();
			vSpinner.setAdapter(adapter);
			if (old instanceof SimpleCursorAdapter)
				((SimpleCursorAdapter) old).changeCursor(null);
			vSpinner.setVisibility(adapter == null ? View.GONE : View.VISIBLE);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
