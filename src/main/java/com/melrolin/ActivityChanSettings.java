/*
 * Hosts one SettingsFragment that lists channels through ChanSettingsAdapter, fed by a
 * CursorLoader. The activity's intent extras become the fragment's arguments, so the caller
 * controls the query through the same keys. The first delivered cursor also triggers a single
 * scroll to the startID row. Every later reload only swaps the cursor.
 */
package com.melrolin;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.ChanSettingsAdapter;
import com.melrolin.database.DB;

public class ActivityChanSettings extends AppCompatActivity {

	/**
	 * Lists channels from the "uri" argument, else DB.Channel.CONTENT_URI. The query's selection, args, sort order and
	 * startID come from the fragment arguments, which are the activity's intent extras.
	 */
	public static class SettingsFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<Cursor> {

		private ChanSettingsAdapter mAdapter;
		/**
		 * Stays true until the first cursor arrives, so the scroll to startID happens once and
		 * later content changes do not move the list.
		 */
		boolean firstLoad = true;

		@Override
		public void onActivityCreated(Bundle bundle) {
			super.onActivityCreated(bundle);

			setListAdapter(null);
			setListAdapter(mAdapter);

			// Loader id 0. initLoader reuses an existing loader with this id, for example after a
			// configuration change, instead of querying again.
			getLoaderManager().initLoader(0, getArguments(), this);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The adapter starts with no cursor and gets its data in onLoadFinished. It must exist
			// before onActivityCreated attaches it.
			mAdapter = new ChanSettingsAdapter(getActivity(), null, 0, getFragmentManager(), this);
		}

		@NonNull
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = new CursorLoader(getActivity(),
					Uri.parse(getArguments().getString("uri", DB.Channel.CONTENT_URI.toString())),
					null, getArguments().getString("selection"),
					(String[]) getArguments().getCharSequenceArray("selectionArgs"),
					getArguments().getString("sortorder"));
			// A throttle of 0 delivers each content change as a new cursor without delay.
			loader.setUpdateThrottle(0);
			return loader;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_channels,  container, false);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<Cursor> loader) {
			((ChanSettingsAdapter) getListAdapter()).swapCursor(null);
		}

		@Override
		public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
			((ChanSettingsAdapter) getListAdapter()).swapCursor(cursor);

			if (firstLoad) {
				// startID is read with getLong, so it is 0 when absent; the adapter maps that id
				// to a list position.
				int pos = ((ChanSettingsAdapter) getListAdapter())
						.getPositionById(getArguments().getLong("startID"));
				getListView().smoothScrollToPosition(pos);
				firstLoad = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chansettings);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Intent extras are handed over as arguments, so every key that onCreateLoader reads comes
		// from the launching intent.
		ft.replace(R.id.linearLayout1, Fragment.instantiate(this, SettingsFragment.class.getName(),
				getIntent().getExtras()));

		// The commit is allowed even after the state is saved; the fragment may then be missing
		// after a restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onNavigateUp() {
		// Returns to the parent activity declared for this one within the same task.
		NavUtils.navigateUpFromSameTask(this);
		return super.onNavigateUp();
	}
}
