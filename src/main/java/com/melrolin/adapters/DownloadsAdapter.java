/*
 * Binds download rows from a cursor to list items and keeps a display-only reordering layer over
 * that cursor, so drag-and-drop moves and removals show at once. Shown positions are translated to
 * cursor positions through mListMapping, where a missing key means the same position, and through
 * mRemovedCursorPositions. getView, getItem, getItemId and getDropDownView read through that
 * mapping, and getCount subtracts the removed rows. bindView records a per-episode download state
 * and cancel flag keyed by episode id, which the query methods later read. A drop writes the new
 * order into ep_queue on a background task, and swapping or changing the cursor discards the
 * mapping.
 */
package com.melrolin.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.CursorAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.App;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DownloadsAdapter extends CursorAdapter 
	implements DragSortListView.DragSortListener {

	/**
	 * A row is undefined until bound. It is ready_audio or ready_video when its file is at least
	 * ep_size bytes, downloading when there is no error text and the file changed within the last
	 * 60 seconds, and retryable otherwise.
	 */
	public enum viewstate {
		downloading, retryable, undefined, ready_video, ready_audio;
	}
	
	/**
	 * Created in newView and kept as the row view's tag. downloaddir records the directory that
	 * mFileCache was built for.
	 */
	public static class ViewHolder {
		public long id;
		public TextView title;
		public TextView statusMessage;
		public TextView subtitle;
		public ProgressBar pbar;
		public ImageView icon;
		public File downloaddir;
	}
	
	/**
	 * Maps an episode id to its expected download file. The whole cache is dropped when a bound
	 * row sees a different download directory, because every cached path was built against the old
	 * one.
	 */
	private LongSparseArray<File> mFileCache = new LongSparseArray<File>();
	/**
	 * Written only in bindView and never cleared here, so each entry holds the state from the
	 * row's most recent bind, even across cursor swaps.
	 */
	private LongSparseArray<viewstate> mViewStates = new LongSparseArray<viewstate>();
	/**
	 * True when the row's ep_error was exactly "cancelled" at its last bind.
	 */
	private LongSparseArray<Boolean> mViewCancelState = new LongSparseArray<Boolean>();
	private final String dlMessage;
	private final int colorOrange, colorOrange2, colorPrimary, colorSecondary, colorListened;
	private Context mContext;
	private ImageLazy mImageLazy;
	private boolean classicmode;
	/**
	 * Ids of selected rows. setItemChecked replaces the whole set.
	 */
	private Set<Long> mChecked = new HashSet<Long>();

	/* maps shown list positions (keys) to cursor positions (values).
	 * Positions without an entry map to themselves. */
	private SparseIntArray mListMapping = new SparseIntArray();

	/**
	 * Cursor positions hidden by remove, each stored once. Their count is subtracted in getCount.
	 */
	private ArrayList<Integer> mRemovedCursorPositions = new ArrayList<Integer>();
	
	/**
	 * Returned by getListPosition for a cursor position that remove has hidden.
	 */
	private static final int REMOVED = -1;

	/**
	 * Colors and the downloading text are resolved once. Only the application context is kept, and
	 * classic mode is read here and later changed only through setClassicMode.
	 */
	private DownloadsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
        colorListened = context.getResources().getColor(android.R.color.tertiary_text_dark);
		mContext = context.getApplicationContext();
		colorOrange = context.getResources().getColor(R.color.ics_orange);
		colorOrange2 = context.getResources().getColor(R.color.ics_orange2);
		colorPrimary = context.getResources().getColor(android.R.color.primary_text_dark);
		colorSecondary = context.getResources().getColor(android.R.color.secondary_text_dark);
		dlMessage = mContext.getString(R.string.downloading);
		mImageLazy = ImageLazy.getInstance(mContext);
		classicmode = Preferences.getClassicMode(mContext);
	}
	
	/**
	 * Deletion runs in a second pass because deleting inside the index loop would shift the later
	 * indices and skip entries. Identity pairs can be dropped without changing any lookup, since
	 * get(k, k) returns k either way.
	 */
	private void cleanMapping() {
		/* after an order update, identity pairs may be left behind.
		 * remove them.
		 */
		final ArrayList<Integer> pairsToDelete = new ArrayList<Integer>();
		final int mmsize = mListMapping.size();
		for(int i = 0;i < mmsize; i++)
			if (mListMapping.keyAt(i) == mListMapping.valueAt(i))
				pairsToDelete.add(mListMapping.keyAt(i));
		final int pdsize = pairsToDelete.size();
		for(int i = 0;i < pdsize; i++)
			mListMapping.delete(pairsToDelete.get(i));
	}
	
	/**
	 * Starts with no cursor. The cursor methods below must not run until swapCursor or
	 * changeCursor supplies one, and both of those also reset the mapping.
	 */
	public static DownloadsAdapter getInstance(Context context) {
		return new DownloadsAdapter(context, null, 0);
	}
	
	private void resetMappings() {
		mListMapping.clear();
		mRemovedCursorPositions.clear();
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		
		final String title = cursor.getString(cursor.getColumnIndex("ep_title"));
		final String creator = cursor.getString(cursor.getColumnIndex("ch_title"));
		final String error = cursor.getString(cursor.getColumnIndex("ep_error"));
		// Empty text, or the plain downloading message, does not count as an error.
		final boolean hasErrorMessage = ! (TextUtils.isEmpty(error) || error.equals(dlMessage));
		final boolean isCancelled = "cancelled".equals(error);
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final long size = cursor.getLong(cursor.getColumnIndex("ep_size"));
		final boolean isaudio = 1 != cursor.getShort(cursor.getColumnIndex("ep_isvideo"));
		final int listenMs = cursor.getInt(cursor.getColumnIndex("ep_listened"));
		final String imageurl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
		final String episodeUrlFilepart = cursor.getString(cursor.getColumnIndex("ep_hash"));
		final int listenedPer10000 = cursor.getInt(cursor.getColumnIndex("ep_listened"));
		// ep_listened is stored per ten thousand, so dividing by 100 gives a whole percent; for
		// example, 4750 becomes 47.
		final int listenedPer100 = listenedPer10000 / 100;
		final String percentListenedUnit = String.valueOf(listenedPer100) + context.getString(R.string.percent_listened);
		final boolean inPlaylist = cursor.getLong(cursor.getColumnIndex("ep_playlist")) > 0;

		final boolean checked = mChecked.contains(id);
		final boolean listened = (listenMs > 0);
		// A checked row shows a check mark in place of the channel image.
		if (! checked)
			mImageLazy.submit(new ImageLazy.ListItemImageLoader(imageurl, holder.icon, mContext));
		else
			holder.icon.setImageResource(R.drawable.btn_check_on_holo_dark);
			    		
		final String displayTitle;
		if(!isaudio) {
			displayTitle = Phrase.from(mContext, R.string.podcast_list_item_video_title)
					.put("episode_title", title).format().toString();
		} else
			displayTitle = title;
		holder.id = id;
		// The byte count is cast to int for the progress bar, and setProgress below uses the same
		// scale.
		holder.pbar.setMax((int) size);
		holder.title.setText(displayTitle);
		holder.statusMessage.setText(error);
		holder.title.setTextColor((listened ? colorListened : colorPrimary));
		mViewCancelState.put(id, isCancelled);
		if (null == mViewStates.get(id))
			mViewStates.put(id, viewstate.undefined);
		
		// cached files are only valid for the current download directory
		if (! App.getInstance().getDownloadDir().equals(holder.downloaddir)) {
			// Clearing the cache makes the paths below be rebuilt against the new directory.
			mFileCache.clear();
			holder.downloaddir = App.getInstance().getDownloadDir();
		}
		final File dir = holder.downloaddir;
		final long itemId = id;
		File fp = mFileCache.get(itemId);
		if(fp == null) {
			final String filename = Misc.makeFileName(cursor.getString(
					cursor.getColumnIndex("ep_url")
					), episodeUrlFilepart);
			fp = new File(dir, filename);
			mFileCache.put(itemId, fp);
		}

		// a complete file shows the ready state, otherwise the download progress
		final long length = fp.length();
		// The length is read fresh on each bind, and a missing file reads as 0. So an episode with
		// ep_size 0 counts as ready even when it has no file.
		if(length >= size) {
			// no longer show progress bar in place of title
			holder.pbar.setVisibility(View.GONE);
			// allow a two-line title
			holder.title.setMaxLines(2);
			// mark playlist entries in classic mode
			if (classicmode && inPlaylist) {
				holder.statusMessage.setTextColor(colorOrange2);
				holder.statusMessage.setVisibility(View.VISIBLE);
				holder.statusMessage.setText(R.string.in_playlist);
			}
			else
				holder.statusMessage.setVisibility(View.GONE);
			holder.subtitle.setVisibility(View.VISIBLE);
			
			final String fittedsize = Formatter.formatShortFileSize(holder.subtitle.getContext(), size);
			// Outside classic mode, the episode that is playing now is shown in orange.
			holder.title.setTextColor((Playback.currentId() == id && !classicmode ? colorOrange : (listened ? colorListened : colorPrimary)));
			// subtitle shows the file size and the percentage listened
			holder.subtitle.setText(String.format("%s %s%s",
					fittedsize,
					listenedPer100 > 0 ? percentListenedUnit : Character.valueOf(' '),
					""));
			// The pending-deletion note takes the place of any status text set above.
			if(id == Playback.sWillBeDeleted) {
				holder.statusMessage.setVisibility(View.VISIBLE);
				holder.statusMessage.setText(R.string.will_be_deleted);
			}
			if(isaudio)
				mViewStates.put(itemId, viewstate.ready_audio);
			else
				mViewStates.put(itemId, viewstate.ready_video);
		} 
		// show the received size of the episode file and the progress bar
		else {
			holder.pbar.setProgress((int) length);
			holder.pbar.setVisibility(View.VISIBLE);
			holder.statusMessage.setVisibility(View.VISIBLE);
			holder.statusMessage.setTextColor(colorSecondary);
			// Shows the error or status text and then the bytes received against the total, for
			// example "1,024 / 2,048".
			holder.statusMessage.setText(String.format("%s\n %s / %s",
					error,
					Misc.commaSeparateString(length),
					Misc.commaSeparateString(size)));
			holder.title.setMaxLines(1);
			holder.subtitle.setVisibility(View.GONE);
			// put views to the retryable/downloading states
			final long cutoff = Math.max(60000, 60000);
			// A file that does not exist reports lastModified 0, so it falls outside the window
			// and the row becomes retryable. For example, with no error text, a file written 30 s
			// ago means downloading, and one written 90 s ago means retryable.
			final boolean assumeDownloading =
					!hasErrorMessage && (System.currentTimeMillis() - fp.lastModified() <= cutoff);
			if (assumeDownloading) {
				mViewStates.put(itemId, viewstate.downloading);
				holder.title.setMaxLines(1);
			}
			else {
				mViewStates.put(itemId, viewstate.retryable);
				holder.title.setMaxLines(1);
			}
				
			
		}
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// Saved positions refer to the old cursor's rows, so they are discarded with it.
		super.changeCursor(cursor);
		resetMappings();
	}
	
	/**
	 * Adds up the on-disk lengths of the checked episodes' files, and a file that is absent adds
	 * 0.
	 */
	public long getCheckedDiskUsage() {
		final List<File> files = getCheckedFiles();
		long size = 0;
		for (File file : files)
			size += file.length();
		return size;
	}
	
	/**
	 * Walks every cursor row, including rows hidden by remove, and builds the paths against the
	 * current download directory. It leaves the cursor past its last row.
	 */
	public List<File> getCheckedFiles() {
		final ArrayList<File> result = new ArrayList<File>();
		final File dir = App.getInstance().getDownloadDir();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			if (mChecked.contains(cursor.getLong(cursor.getColumnIndex("_id")))) {
				result.add(new File(dir, Misc.makeFileName(cursor.getString(
						cursor.getColumnIndex("ep_url")),
						cursor.getString(cursor.getColumnIndex("ep_hash")))
					));
			}
		}
		return result;
	}
	
	@Override
    public int getCount() {
		return super.getCount() - mRemovedCursorPositions.size();
	}

	/**
	 * Example with no mapping, from 0 to 2: srcValue is 0, position 0 takes 1, position 1 takes 2,
	 * and position 2 takes 0, so the shown order becomes cursor rows 1, 2, 0.
	 */
	@Override
	public void drop(int from, int to) {
		// If we made a reorder, we have to update database
		if (from == to)
			return;
		final int srcValue = mListMapping.get(from, from);
		if(from > to) for(;from > to;from--)
			mListMapping.put(from, mListMapping.get(from - 1, from - 1));
		else for(;from < to;from++)
			mListMapping.put(from, mListMapping.get(from + 1, from + 1));
		mListMapping.put(to, srcValue);
		// Collected through getItemId, so this gives the ids in shown order and leaves out any row
		// hidden by remove.
		final LinkedList<Long> newOrder = new LinkedList<Long>();
		for (int index = 0; index < getCount(); index++) {
			newOrder.add(getItemId(index));
		}
		// The database and resolver are fetched on the calling thread. The transaction and the
		// change notification run on the background thread, and the notification prompts observers
		// of episodes to reload.
		final SQLiteDatabase db =
				PodProvider.DBHelper.getInstance(mContext).getWritableDatabase();
		final ContentResolver cr = mContext.getContentResolver();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// queue values ascend in 10 second steps in the new order
				long pubs = System.currentTimeMillis() - (newOrder.size() * 10000);
				db.beginTransaction();
				for (Long id : newOrder) {
					ContentValues cv = new ContentValues();
					cv.put("ep_queue", pubs);
					db.update("episode", cv, "_id = ?",
							new String[] {String.valueOf(id)});
					pubs += 10000;
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				cr.notifyChange(DB.Episode.CONTENT_URI, null);
				return null;
			}

		}.execute();
		// The shifted mapping keeps showing the new order until a reloaded cursor arrives and
		// resets it.
		cleanMapping();
		notifyDataSetChanged();
	}
	
	public int getCursorPosition(int listposition) {
		return mListMapping.get(listposition, listposition);
	}
	
	/**
	 * Cursor positions in shown order, one for each visible row.
	 */
	public ArrayList<Integer> getCursorPositions() {
		final int length = getCount();
		ArrayList<Integer> result = new ArrayList<Integer> ();
		for (int i = 0; i < length; i++)
			result.add(mListMapping.get(i, i));
		return result;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(mListMapping.get(position, position), convertView, parent);
	}
	
	/**
	 * Ids whose last bound state is retryable or undefined. Rows never bound have no state and are
	 * left out.
	 */
	public Set<Long> getIncompleteDownloads() {
		final HashSet<Long> result = new HashSet<Long>();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final viewstate state = mViewStates.get(id);
			if (null != state && state != viewstate.ready_audio
					&& state != viewstate.ready_video
					&& state != viewstate.downloading)
				result.add(id);
		}
		return result;
	}
	
	/**
	 * Same as getIncompleteDownloads, but rows whose last bind saw the cancelled text are left
	 * out.
	 */
	public Set<Long> getIncompleteNotCancelledDownloads() {
		final Set<Long> result = new HashSet<Long>();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final viewstate state = mViewStates.get(id);
			final Boolean cancelled = mViewCancelState.get(id);
			if (null != state && state != viewstate.ready_audio
					&& state != viewstate.ready_video
					&& state != viewstate.downloading
					&& (null == cancelled || !cancelled))
				result.add(id);
		}
		return result;
	}
	
	@Override
	public Object getItem(int listposition) {
		return super.getItem(mListMapping.get(listposition, listposition));
	}
	
	@Override
    public long getItemId(int listposition) {
		return super.getItemId(mListMapping.get(listposition, listposition));
	}
	
	/**
	 * The reverse of getCursorPosition. For example, with the mapping 0→1, 1→2, 2→0, cursor
	 * position 0 gives list position 2.
	 */
	public int getListPosition(int cursorposition) {
		// index of the cursor position among the mapped values, negative if not mapped
		final int indexBefore = mListMapping.indexOfValue(cursorposition);
		// this position was removed
		if (mRemovedCursorPositions.contains(cursorposition)) {
			return REMOVED;
		}
		// this position was not modified
		else if (indexBefore < 0)
			return cursorposition;
		// this position was modified
		else
			return mListMapping.keyAt(indexBefore);
	}
	
	/**
	 * Rows at least 95% heard (9500 of 10000). These are cursor positions, not shown positions.
	 */
	public Set<Integer> getListenedPositions() {
		Set<Integer> result = new HashSet<Integer>();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			if (cursor.getInt(cursor.getColumnIndex("ep_listened")) >= 95 * 100)
				result.add(cursor.getPosition());
		}
		return result;
	}
	
	/**
	 * Rows published at least 10.5 days ago, which is 907,200,000 ms. The comparison is done in
	 * double arithmetic.
	 */
	public Set<Integer> getOldPositions() {
		Set<Integer> result = new HashSet<Integer>();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			if (cursor.getLong(cursor.getColumnIndex("ep_pubtime")) <=
					System.currentTimeMillis() - 10.5 * 24 * 60 * 60 * 1000)
			result.add(cursor.getPosition());
		}
		return result;
	}
	
	/**
	 * An id that has never been bound reads as undefined.
	 */
	public viewstate getState(long id) {
		if(mViewStates.get(id) != null)
			return mViewStates.get(id);
		else
			return viewstate.undefined;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mListMapping.get(position, position), convertView, parent);
	}

	public boolean isCancelled(long id) {
		Boolean result = mViewCancelState.get(id);
		return result == null ? false : result;
	}

	/**
	 * Setting downloaddir here means the first bind clears mFileCache only if the directory has
	 * changed since the view was made.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v=LayoutInflater.from(context).inflate(R.layout.listitem_downloads,
				parent,
				false);
		
		ViewHolder holder = new ViewHolder();
		
		holder.title = v.findViewById(R.id.textView1);
		holder.subtitle = v.findViewById(R.id.textView3);
		holder.statusMessage = v.findViewById(R.id.textView2);
		holder.pbar = v.findViewById(R.id.progressBar1);
		holder.icon = v.findViewById(R.id.imageView1);
		holder.downloaddir = App.getInstance().getDownloadDir();

		v.setTag(holder);
		return v;
	} 
	
	/**
	 * Example with four identity rows and remove(1): cursor position 1 is hidden, and getCount
	 * drops to 3. Positions 1 and 2 then take 2 and 3, and key 3 is deleted, so the shown rows are
	 * cursor rows 0, 2, 3.
	 */
	@Override
	public void remove(int listposition) {
		final int cursorposition = mListMapping.get(listposition, listposition);
		if(! mRemovedCursorPositions.contains(cursorposition))
			mRemovedCursorPositions.add(cursorposition); // delete actual position

		final int maxListPosition = getCount();
		for (int position = listposition; position < maxListPosition; position++) // shift mappings
			mListMapping.put(position, mListMapping.get(position + 1, position + 1));
		mListMapping.delete(maxListPosition);
		cleanMapping();
		notifyDataSetChanged();
	}
	
	// the new order is applied on drop
	@Override
	public void drag(int from, int to) {
	}
	
	/**
	 * Shows the cursor's own order again, without any removals.
	 */
	public void reset() {
		resetMappings();
		notifyDataSetChanged();
	}
	
	/**
	 * Rows are redrawn only when the value actually changes.
	 */
	public void setClassicMode(boolean newValue) {
		if(classicmode != newValue) {
			classicmode = newValue;
			notifyDataSetChanged();
		}
	}
	
	public void setItemChecked(long[] checkedIds) {
		mChecked.clear();
		for(long id: checkedIds)
			mChecked.add(id);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the old cursor without closing it, as CursorAdapter.swapCursor does, and also
	 * discards the position mapping.
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		final Cursor oldCursor = super.swapCursor(cursor);
		resetMappings();
		return oldCursor;
	}
	
}
