/*
 * Lets the user edit tags channel by channel, with one swipeable page per channel. onCreate reads
 * a channel selection, a sort order and a start id from the launching intent. It loads the
 * matching channel ids and titles off the main thread, then builds the pager and jumps to the
 * start channel. Each page is a FragmentEditTag: one loader shows that channel's tags and another
 * supplies all known tag names, and tag rows are added or deleted through the content resolver.
 * When the activity stops, the shared tag list is refreshed.
 */
package com.melrolin;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.TagsAdapter;
import com.melrolin.database.DB;

import java.util.ArrayList;
import java.util.List;

public class ActivityTagEditor extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tageditor);
		
		// "startID" defaults to 0 when absent. It only picks the first page shown and does not
		// filter the list.
		final long id = getIntent().getLongExtra("startID", 0);

		final String sorting = getIntent().getStringExtra("sortorder");
		final String selection = getIntent().getStringExtra("selection");
		// The arguments arrive as a CharSequence array and are cast to String[]. Selection, args
		// and sort order go to the query unchanged, so a null selection loads every channel.
		final String[] args = (String[]) getIntent().getCharSequenceArrayExtra("selectionArgs");

		new AsyncTask<Void, Void, Void>(){

			// Both lists are appended in the same loop, so index i in titles and in ids names the
			// same channel.
			ArrayList<String> titles = new ArrayList<>();
			ArrayList<Long> ids = new ArrayList<>();
			
			@Override
			protected Void doInBackground(Void... params)
			{
				Cursor c = getContentResolver().query(DB.Channel.CONTENT_URI, new String[] {"_id", "ch_title"}, selection, args, sorting);
				while (c.moveToNext())
				{
					titles.add(c.getString(c.getColumnIndex("ch_title")));
					ids.add(c.getLong(c.getColumnIndex("_id")));
				}
				c.close();
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				ChansAdapter cadapter = new ChansAdapter(getSupportFragmentManager(), titles, ids);
				ViewPager pager = findViewById(R.id.pager);
				
				pager.setAdapter(cadapter);
				pager.setOnPageChangeListener(cadapter);
				// lastIndexOf maps the start channel id to its page index, and gives -1 for an id
				// that was not loaded.
				pager.setCurrentItem(ids.lastIndexOf(id), true);				
			}

		}.execute();
		
	}

	@Override
	protected void onStop()
	{
		// Runs on every stop, before super, so tag changes made on any page reach Filter once the
		// editor leaves the screen.
		Filter.refreshTagList(getApplicationContext());
		super.onStop();
	}

	
	/**
	 * Supplies one page per loaded channel. The listener methods are empty, so page changes
	 * trigger nothing beyond the pager's own behaviour.
	 */
	private class ChansAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		
		private List<String> titles;
		private List<Long> ids;

		public ChansAdapter(FragmentManager fm, List<String> titles, List<Long> ids)
		{
			super(fm);
			this.titles = titles;
			this.ids = ids;
		}
		
		@Override
		public int getCount()
		{
			return titles.size();
		}

		@Override
		public Fragment getItem(int i)
		{
			// Each page gets only the channel id and title as arguments, and the fragment reads
			// them back in its onCreate.
			Bundle b = new Bundle();
			b.putLong("id", ids.get(i));
			b.putString("title", titles.get(i));			
            return Fragment.instantiate(ActivityTagEditor.this, FragmentEditTag.class.getName(), b);
		}

		@Override
		public CharSequence getPageTitle(int i)
		{
			return titles.get(i);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			
		}

		@Override
		public void onPageSelected(int position)
		{
			
		}
		
	}
	
	/**
	 * Edits the tags of one channel, with a list of its tags, a spinner of every known tag name,
	 * and a text field with an add button. mID stays 0 when no arguments are given, and then the
	 * loaders and inserts use channel 0.
	 */
	public static class FragmentEditTag extends ListFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener
	{

		private TagsAdapter adapter;
		private Long mID = 0l;
		private String mTitle;
		private Spinner spinner;
		private EditText edittext;
		
		
		/**
		 * onLoadFinished tells the two cursors apart by these loader ids.
		 */
		private final int SPINNERLOADER = 0;
		private final int TAGLOADER = 1;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			
			// Both loaders are built in onCreateLoader with getActivity() as context. The list is
			// registered so a long press on a row opens onCreateContextMenu.
			getLoaderManager().initLoader(SPINNERLOADER, null, this);
			getLoaderManager().initLoader(TAGLOADER, null, this);
			registerForContextMenu(getListView());
		}

		@Override
		public void onClick(View v)
		{
			// Input is trimmed, so "  " counts as empty and adds nothing, while "news " is stored
			// as "news".
			String string = edittext.getText().toString().trim();
			
			if(TextUtils.isEmpty(string))
				return;
			
			ContentValues values = new ContentValues();
			values.put("tg_feed", mID);
			values.put("tg_name", string);
			
			// Adds one row linking this channel to the name. This method does not touch the
			// adapter or the spinner itself.
			getActivity().getContentResolver().insert(DB.Tag.CONTENT_URI, values);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			switch(item.getItemId())
			{
			// Item 1 removes only the pressed tag row, and only if that row belongs to this page's
			// channel.
			case 1:
				getActivity().getContentResolver().delete(DB.Tag.CONTENT_URI, "_id = ? AND tg_feed = ?", new String[] {String.valueOf(info.id), String.valueOf(mID)});
				break;
			// Item 2 looks up the pressed row's name through a subquery on its _id. It then
			// removes every tag row with that name, on all channels.
			case 2:
				getActivity().getContentResolver().delete(DB.Tag.CONTENT_URI, "tg_name = (select tg_name from tag where _id = ? limit 1 )", new String[] {String.valueOf(info.id)});
			}

			return super.onContextItemSelected(item);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			
			if(getArguments() != null)
			{
				Bundle b = getArguments();
			
				mID = b.getLong("id");
				mTitle = b.getString("title");
			}
			
			// The adapter starts with no cursor, and the tag loader fills it in onLoadFinished.
			adapter = new TagsAdapter(getActivity(), null, 0);
			setListAdapter(adapter);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// Item ids 1 and 2 are the cases handled in onContextItemSelected.
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.uncategorize);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.delete_category);
			
			super.onCreateContextMenu(menu, v, menuInfo);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			AsyncTaskLoader<Cursor> loader = null;
			
			switch(id)
			{
			case TAGLOADER:
				// Loads one row per tag of this channel, sorted by name. tg_shared is a correlated
				// subquery that joins the tag name to channel titles and joins those titles with
				// newlines, so a name used by two channels yields both titles.
				loader = new CursorLoader(getActivity(), DB.Tag.CONTENT_URI, 
						new String[] {"_id", "tg_name", "(select group_concat(ch_title,'\n') from tag as ohshit join (select _id as c_id, ch_title from channel) on c_id = tg_feed group by tg_name having tg_name = tag.tg_name ) AS tg_shared"}, 
						"tg_feed = ?", new String[] {String.valueOf(mID)}, "tg_name");
				break;
			case SPINNERLOADER:
				// Loads one row per distinct tag name across all channels, to feed the spinner.
				loader = new CursorLoader(getActivity(), DB.Tag.CONTENT_URI, 
						new String[] {"DISTINCT tg_name"}, 
						null, null, null);
			}
			
			// Limits reloads to at most one every 80 ms when the data changes quickly.
			loader.setUpdateThrottle(80L);
			
			return loader;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View view = inflater.inflate(R.layout.fragment_edittags, container, false);
			spinner = view.findViewById(R.id.spinner1);
			edittext = view.findViewById(R.id.editText1);
			TextView title = view.findViewById(R.id.textView1);
			// mTitle is set in onCreate, which runs before onCreateView, so the header shows this
			// page's channel.
			title.setText(mTitle);
			
			spinner.setOnItemSelectedListener(this);
			view.findViewById(R.id.button1).setOnClickListener(this);
			
			return view;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
		{
			// Copies the chosen name into the field. The first spinner entry is "", so the initial
			// selection clears the field.
			edittext.setText(parent.getItemAtPosition(pos).toString());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// Both loaders report here, but only the tag adapter holds a cursor; the spinner holds
			// a copied list.
			adapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			if(loader.getId() == TAGLOADER)
				adapter.swapCursor(cursor);
			else if(loader.getId() == SPINNERLOADER)
			{
				List<String> list = new ArrayList<String>();
				// This empty entry is the spinner's default, so no tag name is put into the field
				// on load.
				list.add("");
				// Rewinds to before the first row, so the loop reads every row even if the cursor
				// was moved earlier.
				cursor.moveToPosition(-1);
				
				while(cursor.moveToNext())				
					list.add(cursor.getString(cursor.getColumnIndex("tg_name")));
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
				spinner.setAdapter(adapter);
			}
		}

	}
}
