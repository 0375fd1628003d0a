/*
 * Lists episodes through a Filter that supplies the loader's URI, projection, selection, arguments
 * and sort order. onCreate builds the filter and adapter, and onActivityCreated adds the header
 * and footer, attaches the adapter and starts loader 0. Search text, tag choice and the
 * hide-played toggle change the filter and then restart that loader, and onLoadFinished swaps in
 * the new cursor and refreshes the header. Context menu actions look up the chosen episode row,
 * and a plain item click opens the episode browser with the same query parameters.
 */
package com.melrolin;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.EpisodeAdapter;
import com.melrolin.database.DB;
import com.melrolin.subscribe.ActivitySubscribe;

public class FragmentEpisodes extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Context menu items carry this group so onContextItemSelected can ignore items added by other
	 * fragments.
	 */
	private final int		MENU_GROUP	= R.id.fragment_episodes1_unique_id;
	private Filter			mFilter;
	private TextView		mHeaderText;
	private LinearLayout	mHeader;
	private EpisodeAdapter	mAdapter;

	public FragmentEpisodes()
	{
	}

	private void addMoreButtonClicked()
	{
		final Intent i = new Intent(getContext(), ActivitySubscribe.class);
		// NEW_TASK is added because the intent is started from getContext() rather than from an
		// explicit activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);

		// Inflated for each new list view and used as the list header.
		mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.listitem_generic_header, getListView(), false);
		mHeaderText = mHeader.findViewById(R.id.textView1);

		final View footerView = getLayoutInflater().inflate(R.layout.footer_episode_series_list, getListView(), false);

		footerView.findViewById(R.id.add_more_button).setOnClickListener(
			(v) ->
			{
				addMoreButtonClicked();
			});

		// The header and footer are added while no adapter is set, then the adapter is attached.
		setListAdapter(null);
		getListView().addHeaderView(mHeader);
		getListView().addFooterView(footerView);
		getListView().setFooterDividersEnabled(false);
		setListAdapter(mAdapter);

		getListView().setFastScrollEnabled(true);

		registerForContextMenu(getListView());

		// Id 0 is the same id that the search, tag and toggle handlers restart.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		// Returning false lets other fragments handle items that belong to their own menu group.
		if (item.getGroupId() != MENU_GROUP)
			return false;

		final int id = item.getItemId();

		// info.id is the list row id, which the code treats as the episode _id.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		Cursor ep = getActivity().getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?",
				new String[] { String.valueOf(info.id) }, null);

		// If the episode no longer exists, the cursor is closed and the selection is consumed
		// without any action.
		if (!ep.moveToFirst())
		{
			ep.close();
			return true;
		}
		final String url = ep.getString(ep.getColumnIndex("ep_url"));
		final boolean isVideo = (1 == ep.getShort(ep.getColumnIndex("ep_isvideo")));
		final long channelID = ep.getLong(ep.getColumnIndex("ep_parent"));
		ep.close();
		switch (id)
		{
			// These ids match the items added in onCreateContextMenu.
			case 177:
			{

				CommonMethods.download(getActivity().getApplicationContext(), info.id);
				break;
			}
			case 178:
			{
				if (isVideo)
					CommonMethods.playVideo(getActivity(), info.id, false);
				else
					CommonMethods.stream(getActivity(), info.id);
				break;
			}
			case 179:
			{
				CommonMethods.togglePlayed(getActivity().getApplicationContext(), info.id);
				break;
			}
			case 180:
			{
				CommonMethods.showAllEpisodesForChannel(getActivity(), channelID);
				break;
			}
			case 181:
			{
				final ShareCompat.IntentBuilder sb = ShareCompat.IntentBuilder.from(getActivity());
				sb.setSubject(getString(R.string.share_episode_recommendation_subject));
				sb.setText((CharSequence) url);
				sb.setType("text/plain");
				// The episode URL is passed both as the share text and as the stream URI.
				sb.setStream(Uri.parse(url));
				sb.startChooser();
				break;
			}
			default:
				break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before onCreateOptionsMenu and onCreateLoader, both of which read it.
		mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, getActivity().getApplicationContext());
		mAdapter = new EpisodeAdapter(getActivity().getApplicationContext(), null, 0);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add(MENU_GROUP, 177, Menu.NONE, R.string.perform_download);
		menu.add(MENU_GROUP, 178, Menu.NONE, R.string.stream);
		menu.add(MENU_GROUP, 180, Menu.NONE, R.string.menu_show_all_episodes);
		menu.add(MENU_GROUP, 179, Menu.NONE, R.string.menu_show_toggle_played);
		menu.add(MENU_GROUP, 181, Menu.NONE, R.string.menu_share_media);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		final CursorLoader cursorLoader = new CursorLoader(getActivity(), mFilter.getUri(), mFilter.getProjection(), mFilter.getSelection(),
				mFilter.getSelectionArgs(), mFilter.getOrder(300));
		// Throttles how often content changes can trigger a reload.
		cursorLoader.setUpdateThrottle(App.LOAD_THROTTLE);
		return cursorLoader;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.episode_options, menu);

		mFilter.addTagsToMenu(menu);

		final SearchView searchView = (SearchView) menu.findItem(R.id.menuaction_search).getActionView();
		final String currentSearch = mFilter.getTextSearch();
		// Restores a saved search by expanding the search view and resubmitting the query.
		if (!TextUtils.isEmpty(currentSearch))
		{

			menu.findItem(R.id.menuaction_search).expandActionView();
			searchView.setQuery(currentSearch, true);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(final String newText)
			{
				// Each text change updates the filter and restarts the query at once, so results
				// follow every keystroke.
				mFilter.setTextSearch(newText);
				getLoaderManager().restartLoader(0, null, FragmentEpisodes.this);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String query)
			{
				mFilter.setTextSearch(query);
				getLoaderManager().restartLoader(0, null, FragmentEpisodes.this);
				return true;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		return layoutInflater.inflate(R.layout.fragment_episodes, viewGroup, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		final Intent i = new Intent(getActivity(), ActivityEpisodeBrowser.class);
		// Passes the list's own URI, selection and order so the browser walks the same episode
		// set, starting at the clicked id.
		i.setData(mFilter.getUri());
		i.putExtra("startID", id);
		i.putExtra("sortorder", mFilter.getOrder(null));
		i.putExtra("selection", mFilter.getSelection());
		i.putExtra("selectionArgs", mFilter.getSelectionArgs());
		startActivity(i);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		switch (mi.getItemId())
		{
			case R.id.menu_tagitem:
			{
				// The tag is taken from the menu item's title, so the title must be the exact tag
				// text.
				mFilter.setCurrentTag((String) mi.getTitle());
				getLoaderManager().restartLoader(0, null, this);
				break;
			}
			case R.id.menuitem_hidelistened:
			{
				// Flips the selection between 1 and 0; any id other than 1 becomes 1.
				mFilter.setCurrentSelection((mFilter.getCurrentSelectionId() == 1) ? 0 : 1);
				getLoaderManager().restartLoader(0, null, this);
				break;
			}
		}
		return super.onOptionsItemSelected(mi);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if (mFilter.getCurrentSelectionId() != 1)
		{
			menu.findItem(R.id.menuitem_hidelistened).setTitle(R.string.menu_hide_played);

		}
		else if ((mFilter.getCurrentSelectionId() == 1))
		{
			menu.findItem(R.id.menuitem_hidelistened).setTitle(R.string.menu_hide_played);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The adapter also receives the filter; the header is hidden whenever the filter has no
		// category description.
		mAdapter.swapCursor(cursor, mFilter);
		mHeaderText.setText(mFilter.getCategoryDescription());
		mHeaderText.setVisibility(mFilter.getCategoryDescription() == null ? View.GONE : View.VISIBLE);

	}

}
