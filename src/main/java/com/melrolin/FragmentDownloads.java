/*
 * Shows the download queue (episodes whose ep_queue is set, in ascending ep_queue order) in a
 * drag-sort list, using a CursorLoader that feeds a shared DownloadsAdapter. A self-rescheduling
 * Runnable redraws the list every 450 ms while downloads run, and onLoadFinished updates a
 * used/free disk space line. Long-press starts a multi-choice action mode whose checked ids are
 * mirrored into the adapter and drive delete, share, export, select, reset and move actions. The
 * options menu pauses or resumes downloads, rewrites ep_queue to apply a sort, or switches the
 * tag. EventBus events, registered in onCreate and unregistered in onDestroy, resume downloads on
 * Wi-Fi and apply the classic-mode setting; onCreate must build the adapter, handler and filter
 * before onActivityCreated uses them.
 */
package com.melrolin;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import timber.log.Timber;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.cast.framework.CastContext;
import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.adapters.DownloadsAdapter;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentDownloads extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.MultiChoiceModeListener {

	/**
	 * Used as the log tag in the network-state event handler.
	 */
	private static final String TAG = FragmentDownloads.class.getSimpleName();
	private final int MENU_GROUP = R.id.fragment_download_unique_id;
	/**
	 * Milliseconds between list redraws in mPoster; also the delay before its first run.
	 */
	private final long REFRESH_INTERVAL = 450;
	/**
	 * Request code that onRequestPermissionsResult matches to start ExportFiles once storage write
	 * access is granted.
	 */
	private final int PERMISSIONS_REQUEST_STORAGE = 245;

	/**
	 * Filled in onLoadFinished with the used and free space of the download directory.
	 */
	private TextView vDiskSpace;
	private DownloadsAdapter mAdapter;
	/**
	 * When true, tapping a ready audio row toggles the secondary queue instead of starting
	 * playback.
	 */
	private boolean mClassicMode;
	private Handler mHandler;
	private Filter mFilter;
	private Context mContext;
	private String mFreeSpace;
	private String mUsedSpace;
	/**
	 * Stays null if it can't be built in onCreate, which turns off the disk space line in
	 * onLoadFinished.
	 */
	private StatFs mStatFs = null;

	/**
	 * Redraws only while downloads are ongoing, the fragment is visible and no drag is in
	 * progress, but always reschedules itself, so the loop runs until onDestroy removes it.
	 */
	private final Runnable mPoster = new Runnable() {

		@Override
		public void run() {

			if (ServiceDownload.ongoingDownloads && isVisible() && getUserVisibleHint() && getListView() != null) {

				DragSortListView dslv = (DragSortListView) getListView();
				boolean dragndrop = dslv.listViewIntercepted();
				// No refresh happens while dslv.listViewIntercepted() returns true.
				if (!dragndrop) {
					mAdapter.notifyDataSetChanged();
				}
			}
			// Dropping any other pending copy before posting keeps a single chain, so an extra
			// post can't double the refresh rate.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, REFRESH_INTERVAL);
		}
	};
    /**
     * Last action mode passed to onActionItemClicked; ExportFiles finishes it after exporting.
     */
    private ActionMode mode = null;


    // suppresses onItemCheckedStateChanged while items are checked programmatically
    boolean disableCheckListener = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is attached straight to the DragSortListView below rather than through
		// ListFragment.
		setListAdapter(null);
		vDiskSpace = getView().findViewById(R.id.textView1);
		DragSortListView dslv = (DragSortListView) getListView();

		dslv.setAdapter(mAdapter);

		// Loader id 0 is the one restartLoader reuses when the tag changes.
		getLoaderManager().initLoader(0, null, this);
		mHandler.postDelayed(mPoster, REFRESH_INTERVAL);

		// Long-press opens the action mode, with this fragment receiving its callbacks.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		mClassicMode = Preferences.getClassicMode(getActivity());
		mContext = getActivity().getApplicationContext();
		try {
			// On failure the exception is printed and mStatFs keeps its null value.
			mStatFs = new StatFs(App.getInstance().getDownloadDir().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mFilter = com.melrolin.Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, getActivity()
				.getApplicationContext());
		// Shared instance; onDestroyActionMode and the check listener write its checked state.
		mAdapter = DownloadsAdapter.getInstance(getActivity());
		mHandler = new Handler();
		mClassicMode = Preferences.getClassicMode(mContext);

		setHasOptionsMenu(true);
	}

    /**
     * getListView throws IllegalStateException when the content view isn't created yet, so the
     * mode is just closed. Delete, play, reset and the export dialog return true; share and the
     * select-listened/old/all items break out and return false, leaving the mode open with the new
     * selection.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        this.mode = mode;
        try {
            getListView();
        } catch (IllegalStateException e) {
            mode.finish();
            return true;
        }

        // Items 9, 10 and 11 read only the first id; onItemCheckedStateChanged enables them only
        // when exactly one row is checked.
        long[] checkedItems = getListView().getCheckedItemIds();
        Context appContext = getActivity().getApplicationContext();

        switch (item.getItemId()) {

            case R.id.item1:
                for (long id : checkedItems) {
                    CommonMethods.deletePodcast(getActivity().getApplicationContext(), id);
                }
                mode.finish();
                return true;

            case R.id.item10:
                // Item 10 moves the row after the last queued one and item 9 before the first; the
                // mode stays open.
                moveToTopOrBottom(checkedItems[0], true);
                return true;

            case R.id.item11:
                CommonMethods.play(getActivity(), checkedItems[0], false);
                mode.finish();
                return true;

            case R.id.item2:
                ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(getActivity());
                shareBuilder.setType("*/*");
                for (File f : mAdapter.getCheckedFiles()) {
                    shareBuilder.addStream(FileProvider.getUriForFile(mContext, "ait.podka.share.files", f));
                }
                shareBuilder.setChooserTitle(R.string.share_with);
                shareBuilder.startChooser();
                break;

            case R.id.item4:
                checkPositions(mAdapter.getListenedPositions());
                break;

            case R.id.item5:
                checkPositions(mAdapter.getOldPositions());
                break;

            case R.id.item6:
                // The adapter's positions come as a list here and are turned into a set for
                // checkPositions.
                checkPositions(new HashSet<>(mAdapter.getCursorPositions()));
                break;

            case R.id.item7:
                // The message shows the checked count, their total size and the public podcasts
                // directory they go to. If write permission is missing it is requested, and
                // onRequestPermissionsResult starts the export once it is granted.
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int permission = ContextCompat.checkSelfPermission(getActivity(),
                                        "android.permission.WRITE_EXTERNAL_STORAGE");
                                if (permission != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            PERMISSIONS_REQUEST_STORAGE);
                                } else {
                                    new ExportFiles().execute();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setTitle(R.string.downloads_dialog_export_title)
                        .setMessage(getString(R.string.downloads_dialog_export_message,
                                String.valueOf(getListView().getCheckedItemCount()),
                                Formatter.formatShortFileSize(mContext, mAdapter.getCheckedDiskUsage()),
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)))
                        .create().show();
                return true;

            case R.id.item8:
                // Resets the listened position of every checked episode in one call.
                CommonMethods.resetListenedPosition(appContext, checkedItems);
                mode.finish();
                return true;

            case R.id.item9:
                moveToTopOrBottom(checkedItems[0], false);
                return true;

            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.downloads_amode, menu);
        return true;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Both arguments are ignored; the query always takes every episode with a non-null
		// ep_queue.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), DB.Episode.CONTENT_URI, null,
				"ep_queue IS NOT NULL", null, "ep_queue ASC");
		// Waits at least 200 ms between reloads, so frequent database writes during downloads
		// don't reload the list each time.
		cursorLoader.setUpdateThrottle(200);
		return cursorLoader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.download_options, menu);
		// Sort entries added here come back as menu_sortitem in onOptionsItemSelected.
		mFilter.addSortToMenu(menu);
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_downloads, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the refresh loop and ends the event registration made in onCreate.
		mHandler.removeCallbacks(mPoster);
		EventBus.getDefault().unregister(this);
	}

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // An empty id array clears every checked mark in the adapter.
        mAdapter.setItemChecked(new long[0]);
    }

	public void onEventMainThread(Events.PlaylistsAndTabsSettingChanged event) {
		Timber.tag("FragmentDownloads").d("onEventMainThread PlaylistsAndTabsSettingChanged");
		mClassicMode = Preferences.getClassicMode(getActivity());
		if (mAdapter != null) {
			mAdapter.setClassicMode(mClassicMode);
		}
	}
    /**
     * Ignored while checkPositions checks rows itself. Otherwise every checked id is copied to the
     * adapter; with two rows checked, items 9 and 10 are disabled and item 11 is hidden. Item 11
     * appears only for a single ready video, and the subtitle shows the checked files' total size.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        if (disableCheckListener) {
            return;
        }

        long[] checkedItems = getListView().getCheckedItemIds();
        mAdapter.setItemChecked(checkedItems);

        mode.getMenu().findItem(R.id.item9).setEnabled(checkedItems.length == 1);
        mode.getMenu().findItem(R.id.item10).setEnabled(checkedItems.length == 1);
        boolean playable_video = checkedItems.length == 1
                && mAdapter.getState(checkedItems[0]) == DownloadsAdapter.viewstate.ready_video;
        mode.getMenu().findItem(R.id.item11).setVisible(playable_video);
        mode.getMenu().findItem(R.id.item11).setEnabled(playable_video);
        mode.setSubtitle(Formatter.formatShortFileSize(mContext, mAdapter.getCheckedDiskUsage()));
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The state is read first, but casting takes precedence: if castIfConnected returns true,
		// the tap does nothing else.
		DownloadsAdapter.viewstate state = mAdapter.getState(id);

		if (CommonMethods.castIfConnected(mContext, CastContext.getSharedInstance(mContext), id)) {
			return;
		}

		switch (state) {

			case downloading:
				// Asks ServiceDownload to stop this episode's download via the "stop" and "id"
				// extras.
				Intent intent = new Intent(getActivity(), ServiceDownload.class);
				intent.putExtra("stop", true);
				intent.putExtra("id", id);
				getActivity().startService(intent);
				break;

			case retryable:
				CommonMethods.download(getActivity().getApplicationContext(), id);
				break;

			case ready_audio:
				getListView().smoothScrollToPosition(position);

				if (mClassicMode) {
					View vTimeLeft = v.findViewById(R.id.textView2);
					// Passes true to toggleSecondaryQueue when the row's time-left view was GONE,
					// and false when it was shown.
					boolean infoAudWasShown = vTimeLeft.getVisibility() != View.GONE;
					CommonMethods.toggleSecondaryQueue(mContext, id, !infoAudWasShown);
				} else {

					CommonMethods.play(getActivity(), id, false);
				}
				break;

			case ready_video:
				CommonMethods.playVideo(getActivity(), id, false);
				getListView().smoothScrollToPosition(position);

				break;

			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the cursor so the adapter holds no reference to one the loader is about to close.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menuitem_resume:

				// The resume item acts as a toggle: with downloads running it sends the "sa"
				// action to ServiceDownload and shows the pausing toast.
				if (ServiceDownload.ongoingDownloads) {
					getActivity().startService(new Intent("sa", null, getActivity(), ServiceDownload.class));
					Toast.makeText(getActivity(), R.string.toast_pausing_downloads, Toast.LENGTH_SHORT).show();
				} else {
					resumeIncompleteDownloads(true);
				}

				break;

			case R.id.menu_sortitem:
				mFilter.setCurrentSelection((String) item.getTitle());
				Toast.makeText(getActivity(), R.string.toast_reordering, Toast.LENGTH_SHORT).show();
				// Rewriting ep_queue takes one update per row, so it runs off the main thread.
				new AsyncTask<Void, Void, Void>() {

					protected Void doInBackground(Void... params) {
						reorderPlaylistDatabaseWise();
						return null;
					}

				}.execute();
				break;

			case R.id.menu_tagitem:
				mFilter.setCurrentTag((String) item.getTitle());
				// Reruns the loader with id 0 after the tag changes.
				getLoaderManager().restartLoader(0, null, this);
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
			// Only a grant of the first requested permission starts the export; an empty result
			// counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new ExportFiles().execute();
			} else {
				Toast.makeText(getActivity(), R.string.toast_downloads_export_permission_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

		// The cursor is swapped first, so the list updates even if the disk stats below fail.
		mAdapter.swapCursor(arg1);

		if (mStatFs != null) {
			try {
				mStatFs.restat(App.getInstance().getDownloadDir().toString());
				// Casting to long before multiplying avoids int overflow; 4096-byte blocks ×
				// 250,000 free blocks gives 1,024,000,000 bytes.
				long bytesAvailable = (long) mStatFs.getBlockSize() * (long) mStatFs.getAvailableBlocks();

				// Only files directly inside the download directory are summed. Any exception,
				// including a null listing, is printed and leaves the previous text in place.
				File files[] = App.getInstance().getDownloadDir().listFiles();
				long bytesUsed = 0;
				for (File f : files) {
					bytesUsed += f.length();

				}
				mFreeSpace = Formatter.formatShortFileSize(mContext, bytesAvailable);
				mUsedSpace = Formatter.formatShortFileSize(mContext, bytesUsed);

				if (Preferences.getShowSpaceLeft(mContext)) {
					vDiskSpace.setText(getString(R.string.downloads_disk_space_stats, mUsedSpace, mFreeSpace));
				} else {
					vDiskSpace.setText(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // The menu needs no changes here, so false is returned.
        return false;
    }

    /**
     * Resumes automatically only on Wi-Fi, when the require-Wi-Fi-auto preference is set and
     * nothing is downloading. It uses the not-cancelled set, so downloads the user cancelled stay
     * stopped.
     */
    public void onEventMainThread(Events.NetworkStateChangedDelayed event) {

        if (Misc.isOnWifi(mContext) && Preferences.getRequireWifiAuto(mContext)
                && !ServiceDownload.ongoingDownloads) {
            Timber.tag(TAG).d("NetworkStateChangedDelayed resumeIncompleteNotCanceledDownloads");
            resumeIncompleteNotCanceledDownloads();
        }
    }

	/**
	 * Gives the row an ep_queue 1000 past the current extreme: with queue values 5000 to 9000, to
	 * bottom writes 10000 and to top writes 4000. With no queued rows, queue stays -1, giving 999
	 * or -1001.
	 */
	private void moveToTopOrBottom(long id, boolean toBottom) {
		Cursor c = getActivity().getContentResolver().query(DB.Episode.CONTENT_URI, null,
				"ep_queue IS NOT NULL", null, "ep_queue ASC");

		long queue = -1;
		long offset;
		if (toBottom) {
			offset = 1000;
			if (c.moveToLast()) {
				queue = c.getLong(c.getColumnIndex("ep_queue"));
			}
		} else {
			offset = -1000;
			if (c.moveToFirst()) {
				queue = c.getLong(c.getColumnIndex("ep_queue"));
			}
		}
		long newQueue = queue + offset;
		c.close();

		ContentValues cv = new ContentValues(1);
		cv.put("ep_queue", newQueue);
		getActivity().getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?",
				new String[]{String.valueOf(id)});
	}

	/**
	 * Applies the filter's current order by giving each matching row an ep_queue 10000 apart,
	 * ending just before now. Three rows at time T get T-30000, T-20000 and T-10000, in cursor
	 * order.
	 */
	private void reorderPlaylistDatabaseWise() {
		ContentResolver resolver = getActivity().getContentResolver();
		Cursor c = resolver.query(DB.Episode.CONTENT_URI, mFilter.getProjection(), mFilter.getSelection(),
				mFilter.getSelectionArgs(), mFilter.getOrder(null));

		// Starting before the first row lets the moveToNext loop visit every row.
		c.moveToPosition(-1);
		long newQueue = System.currentTimeMillis() - 10000 * c.getCount();

		while (c.moveToNext()) {
			String id = c.getString(c.getColumnIndex("_id"));
			ContentValues cv = new ContentValues();
			cv.put("ep_queue", newQueue);
			resolver.update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{id});
			newQueue += 10000;
		}
		c.close();
	}

	/**
	 * Returns without a toast if there is no adapter. Every incomplete download the adapter
	 * reports is started again, and the toast says whether there were any.
	 */
	private void resumeIncompleteDownloads(boolean toast) {

		if (mAdapter == null) {
			return;
		}

		Set<Long> s = mAdapter.getIncompleteDownloads();
		for (long id : s) {
			CommonMethods.download(mContext, id);
		}

		if (toast) {
			Toast.makeText(getActivity(), (s.size() > 0 ? R.string.toast_resuming_downloads
															: R.string.toast_no_pending_downloads_to_resume),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void resumeIncompleteNotCanceledDownloads() {

		if (mAdapter == null) {
			return;
		}

		Set<Long> s = mAdapter.getIncompleteNotCancelledDownloads();
		for (long id : s) {
			CommonMethods.download(mContext, id);
		}
	}

    /**
     * Clears the selection and checks each position with the listener off, turning it back on just
     * before the last one. The listener then runs once, syncing the adapter and menu for the whole
     * selection. The final reset covers an empty set, where the loop never runs.
     */
    private void checkPositions(final Set<Integer> s) {
        disableCheckListener = true;
        getListView().clearChoices();

        final List<Integer> list = new ArrayList<Integer>(s);
        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (((count - 1) == i)) {
                disableCheckListener = false;
            }
            getListView().setItemChecked(list.get(i), true);
        }
        disableCheckListener = false;
    }


    /**
     * Takes the checked files on the UI thread, moves each one to its export location in the
     * background, and closes the action mode when done.
     */
    private class ExportFiles extends AsyncTask<Void, Void, Void> {

		private Exception e;
		private List<File> checkedFiles;

		@Override
		protected void onPreExecute() {
			// Snapshot taken before the background work starts, so selection changes during the
			// export don't affect it.
			checkedFiles = mAdapter.getCheckedFiles();
		}

		@Override
		protected Void doInBackground(Void... params) {

			File files[] = App.getInstance().getDownloadDir().listFiles();

			// Walks the download directory and exports only files in the snapshot. The file name
			// is mapped to an episode id, and that episode's channel title, URL and publish time
			// build the target file.
			for (File f : files) {
				if (checkedFiles.contains(f)) {
					String fileName = f.getName();
					long epId = Misc.mapFiletoID(mContext, fileName);

					Cursor c = mContext.getContentResolver().query(DB.Episode.CONTENT_URI, null,
							"_id = ?", new String[]{String.valueOf(epId)}, null);

					if (c.moveToFirst()) {
						String title = c.getString(c.getColumnIndex("ch_title"));
						String url = c.getString(c.getColumnIndex("ep_url"));
						long pubTime = c.getLong(c.getColumnIndex("ep_pubtime"));

						try {
							File out = Misc.makeFileForExport(url, title, pubTime);

							// renameTo can fail, for example across file systems; the file is then
							// copied instead.
							if (!f.renameTo(out)) {
								org.apache.commons.io.FileUtils.copyFile(f, out);
							}

                            // Inside the try, so an IOException from building the target or
                            // copying skips the deletion and keeps the episode.
                            CommonMethods.deletePodcast(getActivity().getApplicationContext(), epId);

                        } catch (IOException e) {
							e.printStackTrace();
						}
					}
					c.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
            // The mode is finished only if onActionItemClicked recorded one.
            if (mode != null) {
                mode.finish();
            }
		}

	}

}
