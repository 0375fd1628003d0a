/*
 * Shows the episodes of one channel as a list, newest first, and opens a browser when one is
 * tapped. onCreate reads the channel id and title from the fragment arguments. onActivityCreated
 * attaches the adapter and starts loader 0, and onCreateLoader turns the channel id into a query
 * on ep_parent. onLoadFinished and onLoaderReset feed the resulting cursor into the adapter. A
 * long-press menu offers download, played toggle and share. A tap passes the same selection and
 * sort order to ActivityEpisodeBrowser, so the browser pages through the same list.
 */
package com.melrolin;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.EpisodeAdapter;
import com.melrolin.database.DB;

public class FragmentEpisodesForChannel extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

	private TextView vTitle;
	/**
	 * Channel id used as the ep_parent filter. It is filled from the "id" argument in onCreate and
	 * stays 0 if that argument is absent.
	 */
	private long mID = 0;
	private EpisodeAdapter mAdapter;
	private String mTitle;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mAdapter);
		vTitle = getView().findViewById(R.id.textView1);
		vTitle.setText(mTitle);
		registerForContextMenu(getListView());
		// initLoader reuses an existing loader with id 0 if there is one, so a recreated view gets
		// the current cursor without a new query.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Group id that marks the context menu items as this fragment's own. Context item selections
	 * are offered to fragments in turn, so items from other groups are answered with false and
	 * left for them.
	 */
	private final int MENU_GROUP = R.id.fragment_episodes2_unique_id;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != MENU_GROUP) {
			return false;
		}
		// info.id is the row id of the long-pressed list item, which the cursor adapter takes from
		// the "_id" column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Get target media URL
		Cursor cursor = getActivity().getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?",
				new String[] { String.valueOf(info.id) }, null);
		// If the episode row no longer exists, the cursor is closed and the event is still
		// reported as handled, with no action taken.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		// The URL is read before the switch, and the cursor is closed right after, but only the
		// share case uses it.
		String url = cursor.getString(cursor.getColumnIndex("ep_url"));
		cursor.close();

		switch (item.getItemId()) {
		case MENU_DL:
			CommonMethods.download(getActivity().getApplicationContext(), info.id);
			break;
		case MENU_PLAYED:
			CommonMethods.togglePlayed(getActivity().getApplicationContext(), info.id);
			break;
		case MENU_SHARE_MEDIA:
			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
			builder.setSubject(getString(R.string.share_episode_recommendation_subject));
			builder.setText(url);
			builder.setType("text/plain");
			// The same URL is sent both as plain text and as a stream Uri, so receivers can use
			// whichever they accept.
			builder.addStream(Uri.parse(url));
			builder.startChooser();
			break;
		}
		return true;
	}

	private final int MENU_DL = 177;
	private final int MENU_SHARE_MEDIA = 181;
	private final int MENU_PLAYED = 179;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mID = getArguments().getLong("id");
		mTitle = getArguments().getString("title");

		// The adapter starts with no cursor; rows appear only after onLoadFinished swaps one in.
		mAdapter = new EpisodeAdapter(getActivity().getApplicationContext(), null, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(MENU_GROUP, MENU_DL, 0, R.string.perform_download);
		menu.add(MENU_GROUP, MENU_PLAYED, 0, R.string.menu_show_toggle_played);
		menu.add(MENU_GROUP, MENU_SHARE_MEDIA, 0, R.string.menu_share_media);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * These hold the query that onCreateLoader last built; onListItemClick forwards them so the
	 * browser shows the same rows in the same order. They are null until the loader is created.
	 */
	private String mSelection = null;
	private String[] mSelectionArgs = null;
	private String mSortOrder = "ep_pubtime DESC ";

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For a channel with mID 42 this gives "ep_parent = ?" with args {"42"}.
		mSelection = "ep_parent = ?";
		mSelectionArgs = new String[] { String.valueOf(mID) };

		String[] projection = { "_id", "ep_title", "ep_pubtime", "ch_title",
				"ch_imageurl", "ep_queue", "ep_listened", "ep_isvideo",
				"ep_size", "ep_dur", "ep_splaylist" };
		CursorLoader cursorLoader = new CursorLoader(getActivity(), DB.Episode.CONTENT_URI, projection, mSelection,
				mSelectionArgs, mSortOrder);
		// Update throttling limits how often content changes trigger a reload.
		cursorLoader.setUpdateThrottle(App.LOAD_THROTTLE);
		return cursorLoader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		return inflater.inflate(R.layout.fragment_episodes_channel, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(getActivity(), ActivityEpisodeBrowser.class);
		// The clicked row's _id tells the browser which episode to open first within the forwarded
		// selection.
		intent.putExtra("startID", id);
		intent.setData(DB.Episode.CONTENT_URI);
		intent.putExtra("sortorder", mSortOrder);
		intent.putExtra("selection", mSelection);
		intent.putExtra("selectionArgs", mSelectionArgs);
		startActivity(intent);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor here because the loader is about to close it.
		mAdapter.swapCursor(null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes it.
		mAdapter.swapCursor(data);

	}
}
