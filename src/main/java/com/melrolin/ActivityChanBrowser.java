/*
 * Shows a swipeable pager with one page per channel, each page a FragmentEpisodesForChannel.
 * onCreate reads a query from the intent: the data URI, selection, selectionArgs and sortorder,
 * plus a startID. It runs that query in an AsyncTask off the main thread to fill parallel lists of
 * ids and titles. Then, on the main thread, it builds the adapter and jumps to the page whose id
 * equals startID.
 */
package com.melrolin;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityChanBrowser extends AppCompatActivity {

	
	/**
	 * ids and titles are parallel lists indexed by page position; the page count is taken from
	 * ids.
	 */
	private class ChansAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		private List<Long> ids;
		private ArrayList<String> titles;

		public ChansAdapter(FragmentManager fm, List<Long> ids, ArrayList<String> titles) {
			super(fm);
			this.ids = ids;
			this.titles = titles;
		}

		@Override
		public int getCount() {
			return ids.size();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// Each page receives its channel's "id" and "title" taken from the same position in
			// the two lists.
			args.putLong("id", ids.get(position));
			args.putString("title", titles.get(position));
			return Fragment.instantiate(ActivityChanBrowser.this, FragmentEpisodesForChannel.class.getName(), args);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chanbrowser);

		// startID is 0 when the extra is absent.
		final long startId = getIntent().getLongExtra("startID", 0);
		final String sortOrder = getIntent().getStringExtra("sortorder");
        final String selection = getIntent().getStringExtra("selection");
		final Uri uri = getIntent().getData();
		// The cast works only if the extra was stored as a String array; any other CharSequence
		// array type throws ClassCastException.
		final String[] selectionArgs = (String[]) getIntent().getCharSequenceArrayExtra("selectionArgs");
		new AsyncTask<Void, Void, Void>() {

			private ArrayList<String> titles = new ArrayList<>();
			private ArrayList<Long> ids = new ArrayList<>();

			@Override
			protected Void doInBackground(Void... args) {
				// Only _id and ch_title are read. Rows are appended in cursor order, so the page
				// order follows sortOrder.
				Cursor cursor = getContentResolver().query(uri, new String[] {"_id", "ch_title"}, selection, selectionArgs, sortOrder);
				while (cursor.moveToNext()) {
					titles.add(cursor.getString(cursor.getColumnIndex("ch_title")));
					ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void a) {
				ChansAdapter mChansAdapter = new ChansAdapter(getSupportFragmentManager(), ids, titles);
				ViewPager mPager;
				mPager = findViewById(R.id.pager);
				mPager.setAdapter(mChansAdapter);
				mPager.setOnPageChangeListener(mChansAdapter);
				// lastIndexOf gives -1 when startID is not among the ids, and ViewPager clamps
				// that to the first page.
				mPager.setCurrentItem(ids.lastIndexOf(startId), true);
			}
		}.execute();
	}

}
