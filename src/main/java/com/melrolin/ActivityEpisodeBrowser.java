/*
 * Shows a swipeable pager with one FragmentEpisodeDetails page per episode. onCreate reads the
 * data URI, selection, selectionArgs, sortorder and startID from the intent. It runs the query in
 * an AsyncTask off the main thread, collecting parallel lists of episode titles and ids. It then
 * builds the adapter on the main thread and opens the page whose id matches startID.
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

public class ActivityEpisodeBrowser extends AppCompatActivity {
	
	private class ChansAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		/**
		 * Parallel lists indexed by page position; both are filled in the same loop, so they have
		 * equal length.
		 */
		private List<String> titles;
		private List<Long> ids;

		public ChansAdapter(FragmentManager fm, List<String> titles, List<Long> ids) {
			super(fm);
			this.titles = titles;
			this.ids = ids;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// Each page gets only the episode id; the title is used just for the page title.
			args.putLong("id", ids.get(position));
			return Fragment.instantiate(ActivityEpisodeBrowser.this, FragmentEpisodeDetails.class.getName(), args);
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

		// Reuses the channel browser layout, which must contain R.id.pager.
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
				// Reads _id and ep_title in the cursor's order, so the pages follow sortOrder.
				Cursor cursor = getContentResolver().query(uri, new String[]{"_id",
						"ep_title"}, selection, selectionArgs, sortOrder);
				while (cursor.moveToNext()) {
					titles.add(cursor.getString(cursor.getColumnIndex("ep_title")));
					ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
				}
				cursor.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void a) {
				ChansAdapter mChansAdapter = new ChansAdapter(getSupportFragmentManager(), titles, ids);
				ViewPager mPager;
				mPager = findViewById(R.id.pager);
				mPager.setAdapter(mChansAdapter);
				mPager.setOnPageChangeListener(mChansAdapter);
				// A startID that is not in the list gives -1, which ViewPager clamps to the first
				// page.
				mPager.setCurrentItem(ids.lastIndexOf(startId), true);
			}
		}.execute();
	}

}
