/*
 * Builds and holds the query parts for a channel or episode list. A factory fills a map of
 * numbered sort or filter options for one list type, then restores the last chosen option from a
 * preferences file. Callers read the URI, projection, WHERE clause, its arguments and ORDER BY for
 * the active option, and these also take in an optional category tag and a text search. The tag
 * list is static and shared by all instances; it is filled from the tag table the first time a
 * Filter is built. Choosing an option by id or by description stores that description in
 * preferences under the list type's name.
 */
package com.melrolin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;

import com.melrolin.database.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class Filter {

	/**
	 * Preferences file that holds, for each list type name, the description of the last chosen
	 * option.
	 */
	static final String FILTERPREFS_FILE = "filterprefs";

	/**
	 * Sentinel tag meaning no category filter. It is the first entry of the tag list and the
	 * default current tag, and every tag check compares against it by value.
	 */
	private static final String EMPTY_TAG = "all categories";
	
	/**
	 * Set by the factory before the saved option is restored. setCurrentSelection uses its name as
	 * the preference key, and getSelection uses it to pick the title column to search.
	 */
	public FilterFactory.type type;
	
	/***********************************************************************
	 * FACTORY
	 ***********************************************************************/
	
	public static class FilterFactory {
		
		public enum type { channels, episodes, downloads, secondaryplaylist};
		
		/**
		 * Each case registers options whose ids equal their map keys, starting at 0, so option 0
		 * stays active when nothing saved matches.
		 */
		public static Filter getFilter(type mtype, Context c) {
							
			// 1. construct Filter instance
			final Filter f = new Filter(c);
			
			// 2. initialize it						
			switch (mtype) {
			case channels : {
				
				// 0 default
				Selection s0 = new Selection();

				s0.id = 0;
				s0.uri = DB.Channel.CONTENT_URI;
				s0.taguri = DB.Channel.CONTENT_URI_W_TAGS;
				s0.description = c.getString(R.string.channel_sort_option_alphabetically);
				s0.longdescription = null;
				// NOCASE collation makes the alphabetical order ignore letter case.
				s0.order = String.format("%s COLLATE NOCASE ASC", "ch_title");
				
				f.addSelection(s0);
				
				// 1 latest
				Selection s1 = new Selection();

				s1.id = 1;
				s1.uri = DB.Channel.CONTENT_URI;
				s1.taguri = DB.Channel.CONTENT_URI_W_TAGS;
				s1.description = c.getString(R.string.channel_sort_option_latest);
				s1.longdescription = null;
				s1.order = "ch_leptime DESC ";
				
				f.addSelection(s1);				
				
				break;
			}
			case episodes : {
				
				// Column list shared by both episode options; the other list types leave
				// projection null.
				String[] allproj =  new String[] {"_id", "ep_title", "ep_pubtime", "ch_title", "ch_imageurl", "ep_queue", "ep_listened", "ep_isvideo", "ep_size", "ep_dur", "ep_splaylist"};		
				// 0 default
				Selection s0 = new Selection();

				s0.id = 0;
				s0.uri = DB.Episode.CONTENT_URI;
				s0.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				s0.description = c.getString(R.string.episodes_sort_option_latest);
				s0.longdescription = "latest episodes";
				s0.order = "ep_pubtime DESC ";
				s0.projection = allproj;
				
				f.addSelection(s0);
				
				// hide listened 
				Selection s1 = new Selection();

				s1.id = 1;
				s1.description = c.getString(R.string.episodes_filter_option_unplayed_only);
				s1.longdescription = "hiding listened episodes";
				s1.uri = DB.Episode.CONTENT_URI;
				s1.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				s1.order = "ep_pubtime DESC";
				// ifnull maps NULL to '', so both a NULL and an empty ep_listened count as not yet
				// listened.
				s1.selection = "ifnull(ep_listened, '') = ''";
				s1.projection = allproj;
				
				f.addSelection(s1);				
				break;
			}
			case downloads : {
				// 0 alphabetically
				Selection s1 = new Selection();
				s1.uri = DB.Episode.CONTENT_URI;
				s1.id = 0;
				s1.description = c.getString(R.string.episodes_sort_option_title_and_release_date);
				// Every downloads option keeps only rows with ep_queue set and differs from the
				// others only in its order.
				s1.selection = "ep_queue IS NOT NULL";
				s1.order = "ch_title COLLATE NOCASE ASC, ep_pubtime ASC";

				f.addSelection(s1);
				
				// 1 listened progress
				Selection s1_5 = new Selection();
				s1_5.uri = DB.Episode.CONTENT_URI;
				s1_5.id = 1;
				s1_5.description = c.getString(R.string.episodes_sort_option_play_progress);
				s1_5.selection = "ep_queue IS NOT NULL";
				s1_5.order = "ep_listened ASC";


				f.addSelection(s1_5);
				
				// 2 by release date 
				Selection s2 = new Selection();
				s2.uri = DB.Episode.CONTENT_URI;
				s2.id = 2;
				s2.description = c.getString(R.string.episodes_sort_option_release_date);
				s2.selection = "ep_queue IS NOT NULL";
				s2.order = "ep_pubtime ASC";

				f.addSelection(s2);
				
				// 3 by download time 
				Selection s3 = new Selection();
				s3.uri = DB.Episode.CONTENT_URI;
				s3.id = 3;
				s3.description = c.getString(R.string.episodes_sort_option_download_time);
				s3.selection = "ep_queue IS NOT NULL";
				s3.order = "ep_history ASC";

				f.addSelection(s3);

				// 4 by size
				Selection s4 = new Selection();
				s4.uri = DB.Episode.CONTENT_URI;
				s4.id = 4;
				s4.description = c.getString(R.string.episodes_sort_option_size);
				s4.selection = "ep_queue IS NOT NULL";
				s4.order = "ep_size ASC";

				f.addSelection(s4);
				
				// 5 randomly
				Selection s5 = new Selection();
				s5.uri = DB.Episode.CONTENT_URI;
				s5.id = 5;
				s5.description = c.getString(R.string.episodes_sort_option_random);
				s5.selection = "ep_queue IS NOT NULL";
				// RANDOM() is evaluated on each query, so each reload shuffles the rows again.
				s5.order = "RANDOM()";

				f.addSelection(s5);
				
				
				break;
			}
			case secondaryplaylist : {
				// 0 alphabetically
				Selection s1 = new Selection();
				s1.uri = DB.Episode.CONTENT_URI;
				s1.id = 0;
				s1.description = c.getString(R.string.episodes_sort_option_title_and_release_date);
				// These options repeat the first three downloads orders and the random one, but
				// filter on ep_playlist instead of ep_queue.
				s1.selection = "ep_playlist IS NOT NULL";
				s1.order = "ch_title COLLATE NOCASE ASC, ep_pubtime ASC";

				f.addSelection(s1);
				
				// 1 listened progress
				Selection s1_5 = new Selection();
				s1_5.uri = DB.Episode.CONTENT_URI;
				s1_5.id = 1;
				s1_5.description = c.getString(R.string.episodes_sort_option_play_progress);
				s1_5.selection = "ep_playlist IS NOT NULL";
				s1_5.order = "ep_listened ASC";


				f.addSelection(s1_5);
				
				// 2 by release date 
				Selection s2 = new Selection();
				s2.uri = DB.Episode.CONTENT_URI;
				s2.id = 2;
				s2.description = c.getString(R.string.episodes_sort_option_release_date);
				s2.selection = "ep_playlist IS NOT NULL";
				s2.order = "ep_pubtime ASC";

				f.addSelection(s2);
				
				// 3 randomly
				Selection s5 = new Selection();
				s5.uri = DB.Episode.CONTENT_URI;
				s5.id = 3;
				s5.description = c.getString(R.string.episodes_sort_option_random);
				s5.selection = "ep_playlist IS NOT NULL";
				s5.order = "RANDOM()";

				f.addSelection(s5);
				
				break;
			}
			
			default: {	
				// Reached only if a type value gets no case.
				throw new IllegalArgumentException();			
			}
			}		
			
			// 3. set type and restore the saved selection
			f.type = mtype;

			// type must be set first, because setCurrentSelection writes under type.name(). A
			// missing preference gives null, which matches no description and leaves option 0
			// active. A match writes the same value back.
			SharedPreferences prefs = c.getSharedPreferences(Filter.FILTERPREFS_FILE, Context.MODE_PRIVATE);					
			f.setCurrentSelection(prefs.getString(mtype.name(), null));
				
			return f;
		}
	}
	
	/***********************************************************************
	 * FIELDS
	 ***********************************************************************/
	private Map<Integer, Selection> mSelectionList;
	private Context mContext;
	private String mCurrentTag = EMPTY_TAG;
	/**
	 * Static, so every Filter of every list type shares one category list. It stays null until the
	 * first constructor call or refreshTagList.
	 */
	private static List<String> mTagList;
	
	private String mTextSearch = null;
	

	
	// key of the active entry in mSelectionList
	private int mCurrentSelection = 0;

	/***********************************************************************
	 * FILTER
	 ***********************************************************************/
	
	/*
	 * private class used for generation of set of possible
	 * filtering settings for various media set. 
	 * 
	 */
	
	private static class Selection {		
	
		/**
		 * Also the map key used by addSelection, so it must be unique within one filter, or a
		 * later option replaces an earlier one.
		 */
		public int id;
		
		/* path for combining */
		Uri uri = null;
		/**
		 * getUri returns this instead of uri whenever a tag other than the empty one is chosen.
		 * The downloads and playlist options leave it null.
		 */
		Uri taguri = null;
		
		//this is also id into filterpref file
		String description = null;
		String longdescription = null;
		
		/**
		 * Used as the ORDER BY text; getOrder may append a LIMIT clause.
		 */
		String order = "";
		String selection = "";
		/**
		 * No option sets these, so getSelectionArgs starts from null.
		 */
		String[] selectionArgs = null;
		
				
		String[] projection = null;
	}
	
	private void addSelection(Selection s) {
		mSelectionList.put(s.id, s);
	}
	
	// appends selectionArgs2 to selectionArgs1.
	private String[] appendSelectionArgs(String[] selectionArgs1,
			String[] selectionArgs2) {
		
		// A new array is built only when the first array has elements; otherwise the second array
		// is returned as it is. For example, null plus {"news"} gives {"news"}.
		if (selectionArgs1 != null && selectionArgs1.length != 0) {
			String[] result = new String[selectionArgs1.length + selectionArgs2.length];
			System.arraycopy(selectionArgs1, 0, result, 0, selectionArgs1.length);
			System.arraycopy(selectionArgs2, 0, result, selectionArgs1.length, selectionArgs2.length);
			return result;
		} else {
			return selectionArgs2;
		}		
	}

	public void addTagsToMenu(Menu menu) {
		// A size of one means only the empty-tag entry exists, that is, no tags, so the categories
		// menu entry is removed.
		if (mTagList.size()==1) {
			menu.removeItem(R.id.menuitem_categories);
		} else {			
			
			try {
				Menu cat = menu
						.findItem(R.id.menuitem_categories).getSubMenu();
				
				// Every tag, the empty one included, becomes an item with the shared id
				// menu_tagitem, so the caller tells them apart by title.
				for (String tag : mTagList)
					cat.add(Menu.NONE, R.id.menu_tagitem, Menu.NONE, tag);
			} catch (NullPointerException e) {
				//in case option menu id is screwed...
			}
		}
	}

	public void addSortToMenu(Menu menu) {
		try {
			// The items share the id menu_sortitem and carry the description as their title, which
			// setCurrentSelection(String) later matches. Item order follows the map's iteration.
			Menu sort = menu.findItem(R.id.menuitem_sort).getSubMenu();
			for (Selection sel : mSelectionList.values()) {
				sort.add(Menu.NONE, R.id.menu_sortitem, Menu.NONE, sel.description);
			}
		} catch (NullPointerException e) {
			//in case option menu id is screwed...
		}
	}
	
	/**
	 * Conditions must be appended in the same order getSelectionArgs adds values, tag first and
	 * then text search, or the ? placeholders bind the wrong values. For channels with tag "news"
	 * and search "tech", "" becomes "tg_name = ?" and then "tg_name = ? AND ch_title LIKE ?".
	 */
	public String getSelection() {
		
		String sel = mSelectionList.get(mCurrentSelection).selection;
		//category selection
		if (!mCurrentTag.equals(EMPTY_TAG)) {
			sel += (TextUtils.isEmpty(sel) ? "" : " AND ") + "tg_name" + " = ?";			
		}
		//text search filter
		if (!TextUtils.isEmpty(mTextSearch)) {
			// For channel entries the base selection is "", so this becomes the whole WHERE
			// clause, without a leading " AND ". Channels are searched by their own title.
			sel += (TextUtils.isEmpty(sel) ? "" : " AND ") + (type == FilterFactory.type.channels ? "ch_title" : "ep_title") + " LIKE ?";			
		}
		
		return sel;
	}
	
	/**
	 * Rebuilds the shared list from scratch with the empty tag first, so menus show it before the
	 * distinct tag names read from the database.
	 */
	public static void refreshTagList(Context context) {
		mTagList = new ArrayList<String>();
		
		mTagList.add(EMPTY_TAG);
		for (String tag : getDistinctTags(context))
			mTagList.add(tag);
		
	}
	
	public void setTextSearch(String query) {
		mTextSearch = query;
	}
	
	public String getTextSearch() {
		return mTextSearch;
	}
	
	public String getCurrentTag() {
		return mCurrentTag; 
	}
	
	public void setCurrentTag(String taga) {
		mCurrentTag = taga;				
	}


	/**
	 * Returns null when no category is active; the channel list uses that null to hide its header.
	 */
	public CharSequence getCategoryDescription() {
		if (!mCurrentTag.equals(EMPTY_TAG)) {
			return String.format("listing category %s", mCurrentTag);
		}else {
			return null;
		}
	}
	
	public String[] getSelectionArgs() {
		//category
		String filterTag = mCurrentTag;
		//base
		String[] selectionArgs = mSelectionList.get(mCurrentSelection).selectionArgs;		
		
		//category selection
		if (!filterTag.equals(EMPTY_TAG)) {			
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {filterTag});			
		}
		//text search filter
		if (!TextUtils.isEmpty(mTextSearch)) {
			// Wraps the query in % wildcards so LIKE matches it anywhere in the title; "tech"
			// becomes "%tech%".
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {"%"+mTextSearch+"%"});
		}
		
		return selectionArgs;
	}

	
	public String[] getProjection() {
		return mSelectionList.get(mCurrentSelection).projection;
	}

	/**
	 * A null, zero or negative limit leaves the order unchanged. Otherwise "ep_pubtime ASC" with a
	 * limit of 20 becomes "ep_pubtime ASC LIMIT 20".
	 */
	public String getOrder(Integer limit) {
		String order = mSelectionList.get(mCurrentSelection).order;
		if (limit!=null && limit>0) {
			order = order + " LIMIT " + limit;
		}
		return order;
	}

	
	/**
	 * Choosing a tag switches to taguri, which matches the tg_name condition that getSelection
	 * then adds.
	 */
	public Uri getUri() {
		if (mCurrentTag.equals(EMPTY_TAG))
			return mSelectionList.get(mCurrentSelection).uri;
		else
			return mSelectionList.get(mCurrentSelection).taguri;
	}
	
	@SuppressLint("UseSparseArrays")
	private Filter(Context context) {
		// Keeps the application context; the preference writes in setCurrentSelection use it.
		mContext = context.getApplicationContext();
		mSelectionList = new HashMap<Integer, Selection>(); // id of options and remember it in prefs. 
						
		// Only the first construction queries tags. Later filters reuse the static list until
		// refreshTagList is called again.
		if (mTagList==null) {
			refreshTagList(context);
		}
	}
	
	/**
	 * Linear search by Selection.id. An unknown id changes nothing and writes nothing. On a match
	 * the option's description is saved, not its id, because that is the value the String overload
	 * and the factory compare.
	 */
	public void setCurrentSelection(int id) {
		
		for (Map.Entry<Integer, Selection> selection : mSelectionList.entrySet()) {
			if (selection.getValue().id == id) {
				mCurrentSelection = selection.getKey();
				mContext.getSharedPreferences(Filter.FILTERPREFS_FILE, Context.MODE_PRIVATE)
				.edit().putString(type.name(), selection.getValue().description).apply();
				break;
			}
		}
	}
	
	/**
	 * Matches by description, which is what sort menu titles and saved preferences hold. Null or
	 * unknown text leaves the current option unchanged.
	 */
	public void setCurrentSelection(String id) {

		for (Map.Entry<Integer, Selection> selection : mSelectionList.entrySet()) {
			if (selection.getValue().description.equals(id)) {
				mCurrentSelection = selection.getKey();						
				mContext.getSharedPreferences(Filter.FILTERPREFS_FILE, Context.MODE_PRIVATE)
				.edit().putString(type.name(), id).apply();
				break;
			}
		}
	}
	
	
	public int getCurrentSelectionId() {
		return mSelectionList.get(mCurrentSelection).id;
	}
	
	public Selection getCurrentSelection() {
		return mSelectionList.get(mCurrentSelection);
	}
	
	/*small utility for tags*/

	private static List<String> getDistinctTags(Context context) {

		List<String> channelTags = new LinkedList<String>();
		// DISTINCT is placed inside the projection so that each tag name comes back once.
		Cursor cur = context.getContentResolver().query(
				DB.Tag.CONTENT_URI,
						new String [] { "DISTINCT tg_name" },
						null, null, null);
		while (cur.moveToNext()) {
			String currentTagName = cur.getString(0);
			channelTags.add(currentTagName);
		}
		// The names are already copied into the list, so the cursor can be released here.
		cur.close();
		return channelTags;
	}
	
	
	
}
