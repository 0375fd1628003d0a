/*
 * Shows playlist episodes from a cursor and supports drag reordering and removal without
 * requerying. mListMapping maps list positions to cursor positions, with a missing key meaning the
 * same position, and mRemovedCursorPositions hides removed rows by lowering the count. Each
 * position-based override translates through the mapping before it calls the superclass. A drop
 * writes new ep_playlist values for the whole visible order on a background task. Any new cursor
 * clears both structures because the old positions no longer apply.
 */
package com.melrolin.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.media.playback.Playback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class StreamsAdapter extends CursorAdapter implements DragSortListView.DragSortListener {
  public static class ViewHolder {
		TextView title;
		TextView indicator;
		TextView subtitle;
		ImageView icon;
	}

	private static final int REMOVED = -1;
	private final int colorOrange, colorListened, colorPrimary;
	private ImageLazy mImageLazy;
	/**
	 * Episode ids in this set show a check icon instead of their channel image.
	 */
	private Set<Long> mChecked = new HashSet<>();
	private SparseIntArray mListMapping = new SparseIntArray();
	private ArrayList<Integer> mRemovedCursorPositions = new ArrayList<>();

	public StreamsAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, flags);
		colorListened = ctx.getResources().getColor(android.R.color.secondary_text_dark);
		mImageLazy = ImageLazy.getInstance(mContext = ctx.getApplicationContext());
		colorOrange = ctx.getResources().getColor(R.color.ics_orange);
		colorPrimary = ctx.getResources().getColor(android.R.color.tertiary_text_dark);
	}

	/**
	 * Drops entries that map a position to itself, since a missing key already means that. Keys
	 * are gathered first because deleting while indexing would shift later indices.
	 */
	private void cleanMapping() {
		ArrayList<Integer> delete = new ArrayList<>();
		for(int i = 0, mapSize = mListMapping.size(); i < mapSize; i++)
			if(mListMapping.keyAt(i) == mListMapping.valueAt(i))
				delete.add(mListMapping.keyAt(i));
		for(int i = 0, deleteSize = delete.size(); i < deleteSize; i++)
			mListMapping.delete(delete.get(i));
	}

	private void resetMappings() {
		mListMapping.clear();
		mRemovedCursorPositions.clear();
	}

	@Override public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String weblinkImage = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// ep_listened divided by 100 gives the percent shown: 4750 becomes 47, and anything under
		// 100 becomes 0, so the channel title is shown instead.
		int listenedPercent = cursor.getInt(cursor.getColumnIndex("ep_listened")) / 100;
		String s = String.valueOf(listenedPercent) + mContext.getString(R.string.percent_listened);
		int listened = cursor.getInt(cursor.getColumnIndex("ep_listened"));
		String channel = cursor.getString(cursor.getColumnIndex("ch_title"));
		boolean selected = mChecked.contains(id);
		boolean played = listened > 0;

		if(!selected)
			mImageLazy.submit(new ImageLazy.ListItemImageLoader(weblinkImage, holder.icon, mContext));
		else
			holder.icon.setImageResource(R.drawable.btn_check_on_holo_dark);

		// Orange marks the episode that Playback reports as current; otherwise any ep_listened
		// above 0 uses the listened color.
		holder.title.setTextColor(Playback.currentId() == id ?
				colorOrange : played ?
				colorListened : colorPrimary);
		holder.title.setText(cursor.getString(cursor.getColumnIndex("ep_title")));
		holder.subtitle.setText(cursor.getString(cursor.getColumnIndex("ch_title")));
		// This second setText replaces the channel title set just above.
		holder.subtitle.setText(String.format("%s", listenedPercent <= 0 ? channel : s));
	}

	@java.lang.Override public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		resetMappings();
	}

	@Override public void drag(int from, int to) {}

	@Override public void drop(int from, int to) {
		if(from != to) {
			// Moves a row by shifting the entries between the two positions. With no mapping,
			// drop(1, 3) gives 1→2, 2→3 and 3→1, so the list shows cursor rows 0, 2, 3, 1.
			int tempCursorVal = mListMapping.get(from, from);
			if(from > to)
				for(int i = from; i > to; i--)
					mListMapping.put(i, mListMapping.get(i - 1, i - 1));
			else {
				for(int i = from; i < to; i++)
					mListMapping.put(i, mListMapping.get(i + 1, i + 1));
			}
			mListMapping.put(to, tempCursorVal);

			final LinkedList<Long> newOrder = new LinkedList<>();
			Long id;
			// Ids are read through getItemId, so they follow the new mapping and skip removed
			// rows.
			for(int i = 0, limit = getCount();  i < limit; i++) {
				id = getItemId(i);
				newOrder.add(id);
			}
			final ContentResolver cr = mContext.getContentResolver();
			// Writes go straight to the database rather than through the ContentResolver, which is
			// why notifyChange is called by hand after the transaction.
			final SQLiteDatabase db = PodProvider.DBHelper.getInstance(mContext).getWritableDatabase();

			new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... params) {
					ContentValues values = new ContentValues();
					// Values start 10,000 per row before now and rise by 10,000, so earlier list
					// positions get smaller ep_playlist values: 3 rows get now−30000, now−20000
					// and now−10000.
					long pls = System.currentTimeMillis() - (newOrder.size() * 10000);

					db.beginTransaction();
					for(long eId : newOrder) {
						values.put("ep_playlist", pls);
						db.update("episode", values, "_id = ?", new String[]{ String.valueOf(eId) });
						pls += 10000;
					}
					db.setTransactionSuccessful();
					db.endTransaction();

					cr.notifyChange(DB.Episode.CONTENT_URI, null);
					return null;
				}
			}.execute();

			cleanMapping();
			notifyDataSetChanged();
		}
	}

	/**
	 * Removed rows stay in the cursor until it is replaced, so they are subtracted here.
	 */
	@Override public int getCount() {
		return super.getCount() - mRemovedCursorPositions.size();
	}

	public int getCursorPosition(int position) {
		return mListMapping.get(position, position);
	}

	public ArrayList<Integer> getCursorPositions() {
		ArrayList<Integer> list = new ArrayList<>();
		for(int i = 0; i < getCount(); i++)
			list.add(mListMapping.get(i, i));
		return list;
	}

	@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(mListMapping.get(position, position),
				convertView, parent);
	}

	@Override public Object getItem(int position) {
		return super.getItem(mListMapping.get(position, position));
	}

	@Override public long getItemId(int position) {
		return super.getItemId(mListMapping.get(position, position));
	}

	/**
	 * The reverse of getCursorPosition: a removed cursor row gives REMOVED, and a row that is not
	 * a mapped value keeps its own position.
	 */
	public int getListPosition(int cursorPosition) {
		if(mRemovedCursorPositions.contains(cursorPosition))
			return REMOVED;
		int cursorIndex = mListMapping.indexOfValue(cursorPosition);
		return cursorIndex < 0 ?
				cursorPosition :
					mListMapping.keyAt(cursorIndex);
	}

	/**
	 * Returns cursor positions, not list positions, for rows with ep_listened of 9500 or more; it
	 * moves the shared cursor.
	 */
	public Set<Integer> getListenedPositions() {
		Set<Integer> ret = new HashSet<>();
		Cursor c = getCursor();
		c.moveToPosition(-1);
		while(c.moveToNext()) {
			if(c.getInt(c.getColumnIndex("ep_listened")) >= 9500)
				ret.add(c.getPosition());
		}
		return ret;
	}

	public Set<Integer> getOldPositions() {
		Set<Integer> ret = new HashSet<>();
		Cursor c = getCursor();
		c.moveToPosition(-1);
		while(c.moveToNext()) {
			// 756 × 1200 × 1000 is 907,200,000 ms, or 10.5 days, which still fits in an int; rows
			// published at or before that far back are returned by cursor position.
			if(c.getLong(c.getColumnIndex("ep_pubtime")) <=
					System.currentTimeMillis() - 756 * 1200 * 1000)
				ret.add(c.getPosition());
		}
		return ret;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mListMapping.get(position, position),
				convertView, parent);
	}

	@Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.listitem_playlist, parent, false);

		holder.title = view.findViewById(R.id.textView1);
		holder.indicator = view.findViewById(R.id.textView2);
		holder.subtitle = view.findViewById(R.id.textView3);
		holder.icon = view.findViewById(R.id.imageView1);
		view.setTag(holder);
		return view;
	}

	/**
	 * With no mapping and 5 rows, remove(1) hides cursor row 1, lowers the count to 4, maps 1→2,
	 * 2→3 and 3→4, and deletes key 4, so the list shows 0, 2, 3, 4. Removing a row that is already
	 * hidden does not add it twice.
	 */
	@Override public void remove(int listPosition) {
		int cursorPosition = mListMapping.get(listPosition, listPosition);
		if(!mRemovedCursorPositions.contains(cursorPosition))
			mRemovedCursorPositions.add(cursorPosition);

		for(int i = listPosition, limit = getCount(); i < limit; i++)
			mListMapping.put(i, mListMapping.get(i + 1, i + 1));
		// Clears the old entry for the last list position, which is past the new count.
		mListMapping.delete(getCount());
		cleanMapping();

		notifyDataSetChanged();
	}

	public void reset() {
		resetMappings();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the whole checked set rather than adding to it.
	 */
	public void setItemChecked(long[] list) {
		mChecked.clear();
		for(long num : list)
			mChecked.add(num);
		notifyDataSetChanged();
	}

	@Override public Cursor swapCursor(Cursor c) {
		Cursor old = super.swapCursor(c);
		resetMappings();
		return old;
	}
}
