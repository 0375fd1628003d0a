/*
 * Shows the subscribed channels in a list whose query comes from a channels Filter; a CursorLoader
 * runs the query and the list redraws when the loader delivers. Options menu choices change the
 * filter's tag or sort option and restart the loader, which rebuilds the query from the filter. A
 * long press stores the pressed channel, and the context menu handler then acts on that stored
 * channel: refresh, unsubscribe, share, categorize, settings, bulk downloads or mark all listened.
 * Item clicks and the settings entry pass the filter's URI, selection, arguments and order on, so
 * the next screen can walk the same list.
 */
package com.melrolin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.ListFragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.ChannelsAdapter;
import com.melrolin.database.Channel;
import com.melrolin.database.DB;
import com.melrolin.dialogs.TextDialog;
import com.melrolin.parser.ParserFactory;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

public class FragmentChannels extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    // context menu item ids
    private static final int CONTEXT_SHOW_DESCRIPTION = 162;
    private static final int CONTEXT_CATEGORIZE = 163;
    private static final int CONTEXT_CHANNELS_REFRESH = 164;
    private static final int CONTEXT_SHARE_BROADCAST = 165;
    private static final int CONTEXT_IGNORED = 166;
    private static final int CONTEXT_CHANNEL_SETTINGS = 168;
    private static final int CONTEXT_CHANNELS_UNSUBSCRIBE = 169;
    /**
     * The bulk action ids sit apart from the other ids, but one switch in onContextItemSelected
     * handles all of them, so every value must stay distinct.
     */
    private static final int CONTEXT_DOWNLOAD_ALL = 43681;
    private static final int CONTEXT_DOWNLOAD_LAST_DAY = 43682;
    private static final int CONTEXT_DOWNLOAD_LAST_WEEK = 43683;
    private static final int CONTEXT_MARK_ALL_LISTENED = 43684;

    private ChannelsAdapter mAdapter;

    /**
     * Every context item is added in this group, and onContextItemSelected ignores items from
     * other groups.
     */
    private final int MENU_GROUP = R.id.fragment_channel_unique_id;
    private Filter mFilter;
    private LinearLayout mHeader;
    private TextView mHeaderText;

    /**
     * Set in onCreateContextMenu from the long-pressed row and read by onContextItemSelected. Each
     * long press builds a new Channel from the row id.
     */
    private Channel mLastContextMenuChannelItem = null;

    /**
     * Called by the footer's add button.
     */
    private void addMoreButtonClicked() {
        final Intent intent = new Intent(getContext(), ActivitySubscribe.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The footer is inflated with the list view as parent but not attached, then added below
        // the rows.
        View footer = getLayoutInflater().inflate(R.layout.footer_episode_series_list, getListView(), false);
        footer.findViewById(R.id.add_more_button).setOnClickListener(v -> addMoreButtonClicked());
        // The adapter is cleared before the header and footer are added and set again afterwards,
        // because ListView on older platform versions rejects addHeaderView once an adapter is
        // set.
        setListAdapter(null);
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.listitem_generic_header, getListView(), false);
        mHeaderText = mHeader.findViewById(R.id.textView1);
        getListView().addHeaderView(mHeader);
        getListView().addFooterView(footer);
        getListView().setFooterDividersEnabled(false);

        setListAdapter(mAdapter);

        getListView().setFastScrollEnabled(true);

        registerForContextMenu(getListView());

        // Loader id 0 is the only one; the options handlers restart this same id.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Returning false passes context items of other groups on to whoever owns them.
        if (item.getGroupId() != MENU_GROUP)
            return false;
        switch (item.getItemId()) {

            case CONTEXT_CHANNELS_REFRESH: {
                Toast.makeText(getActivity(),
                        Phrase.from(getString(R.string.toast_refreshing_podcast))
                        .put("podcast_title", mLastContextMenuChannelItem.title)
                        .format(),
                        Toast.LENGTH_SHORT).show();


                // Copied to a final local so the background thread keeps this channel even if
                // another long press replaces the field.
                final Channel channel = mLastContextMenuChannelItem;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Throws when networking is not allowed. Like any other failure in
                            // this block it is only printed, so the refresh then does nothing.
                            Misc.isNetworkingAllowedOrThrow(
                                    getActivity(), false);
                            // Clears the channel's stored etag and last-check time before its feed
                            // is parsed again.
                            ContentValues values = new ContentValues();
                            values.putNull("ch_etag");
                            values.putNull("ch_lastcheck");

                            getActivity()
                                    .getContentResolver()
                                    .update(DB.Channel.CONTENT_URI, values,
                                            "_id = ?",
                                            new String[] { String .valueOf( channel.id)});

                            ParserFactory
                                    .getParser(getActivity(),
                                            channel.feedlink,
                                            false)
                                    .parse();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                break;
            }

            case CONTEXT_CHANNELS_UNSUBSCRIBE: {
                CommonMethods.deletePodcastWithDialog(getActivity(), mLastContextMenuChannelItem.id);
                break;
            }

            case CONTEXT_SHARE_BROADCAST: {
                // Shares the feed link as plain text through the system chooser.
                ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder
                        .from(getActivity());
                shareIntent.setSubject(getString(R.string.podcast_recommendation));
                shareIntent.setText((CharSequence) mLastContextMenuChannelItem.feedlink);
                shareIntent.setType("text/plain");
                shareIntent.startChooser();
                break;
            }
            case CONTEXT_MARK_ALL_LISTENED: {
                CommonMethods.markWholeChannelListened(getActivity()
                        .getApplicationContext(), mLastContextMenuChannelItem.id);
                break;
            }

            case CONTEXT_CATEGORIZE: {

                Intent intent = new Intent(getActivity(),
                        ActivityTagEditor.class);

                // we attach id of clicked item for "autoscroll" to it
                intent.putExtra("startID",
                        mLastContextMenuChannelItem.id);
                // and attach same list on which we were clicked
                intent.putExtra("sortorder", mFilter.getOrder(null));

                startActivity(intent);
                break;
            }
            case CONTEXT_SHOW_DESCRIPTION: {

                TextDialog.newInstance(null, mLastContextMenuChannelItem.description)
                        .show(getFragmentManager(), null);

                break;
            }
            case CONTEXT_IGNORED:
                break;
            case CONTEXT_CHANNEL_SETTINGS: {
                Intent intent = new Intent(getActivity(),
                        ActivityChanSettings.class);
                intent.putExtra("startID",
                        mLastContextMenuChannelItem.id);
                // Settings receives the full query so it can rebuild this exact list with the same
                // order and filter.
                intent.putExtra("sortorder", mFilter.getOrder(null));
                intent.putExtra("selection", mFilter.getSelection());
                intent.putExtra("selectionArgs", mFilter.getSelectionArgs());
                // With a category chosen the selection needs the channel-with-tags URI.
                intent.putExtra("uri", mFilter.getUri().toString());

                startActivity(intent);
                break;
            }

            case CONTEXT_DOWNLOAD_ALL: {
                // 0 is passed here, where the other two bulk cases pass a start time in epoch
                // milliseconds.
                CommonMethods.bulkDownload(getActivity(), mLastContextMenuChannelItem.id, 0);
                break;
            }
            case CONTEXT_DOWNLOAD_LAST_DAY: {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the start time is one day before now.
                long dlStart = System.currentTimeMillis()
                        - 24 * 60 * 60 * 1000;
                CommonMethods.bulkDownload(getActivity(), mLastContextMenuChannelItem.id, dlStart);
                break;
            }
            case CONTEXT_DOWNLOAD_LAST_WEEK: {
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The product is computed in int before
                // widening to long, and it stays below the int maximum of about 2.147 billion.
                long dlStart = System.currentTimeMillis()
                        - 7 * 24 * 60 * 60 * 1000;
                CommonMethods.bulkDownload(getActivity(), mLastContextMenuChannelItem.id, dlStart);

                break;
            }
            default:
                // Any id in this group without a case ends here; every id added in
                // onCreateContextMenu has a case.
                throw new IllegalArgumentException();

        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory also restores the last chosen sort option from preferences.
        mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, getActivity().getApplicationContext());

        // Created with no cursor; onLoadFinished supplies one.
        mAdapter = new ChannelsAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Loads the channel for the pressed row; its isError flag then picks the retry wording for
        // the refresh item.
        mLastContextMenuChannelItem = new Channel(info.id, getActivity());

        menu.add(MENU_GROUP, CONTEXT_CATEGORIZE, 0, R.string.categorize);
        menu.add(MENU_GROUP, CONTEXT_SHOW_DESCRIPTION, 0, R.string.show_description);
        menu.add(MENU_GROUP, CONTEXT_CHANNELS_REFRESH, 0,
                mLastContextMenuChannelItem.isError ? R.string.retry_refresh : R.string.refresh);
        menu.add(MENU_GROUP, CONTEXT_SHARE_BROADCAST, 0, R.string.share);
        menu.add(MENU_GROUP, CONTEXT_CHANNEL_SETTINGS, 0, R.string.settings);
        SubMenu subMenu = menu.addSubMenu(R.string.Bulk_Actions);
        subMenu.setHeaderTitle(null);
        subMenu.add(MENU_GROUP, CONTEXT_DOWNLOAD_ALL, 0, R.string.Download_all);
        subMenu.add(MENU_GROUP, CONTEXT_DOWNLOAD_LAST_DAY, 0, R.string.Download_last_day);
        subMenu.add(MENU_GROUP, CONTEXT_DOWNLOAD_LAST_WEEK, 0, R.string.Download_last_week);
        subMenu.add(MENU_GROUP, CONTEXT_MARK_ALL_LISTENED, 0, R.string.Mark_all_listened);

        menu.add(MENU_GROUP, CONTEXT_CHANNELS_UNSUBSCRIBE, 0, R.string.Unsubscribe);
        super.onCreateContextMenu(menu, v, menuInfo);


    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every query part comes from the filter, so restarting the loader after a filter change
        // is enough to apply it.
        CursorLoader cl = new CursorLoader(
                getActivity(), mFilter.getUri(), mFilter.getProjection(),
                mFilter.getSelection(), mFilter.getSelectionArgs(),
                mFilter.getOrder(null));

        // Throttles reloads to at most one per 800 ms.
        cl.setUpdateThrottle(App.LOAD_THROTTLE);

        return cl;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.channel_options, menu);

        // The tag and sort submenus are filled after channel_options is inflated. If
        // menuitem_categories or menuitem_sort is missing, the filter catches the resulting
        // NullPointerException and adds nothing.
        mFilter.addTagsToMenu(menu);

        mFilter.addSortToMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    /**
     * id is the adapter's row id. Together with the filter's query parts it lets the browser open
     * at this channel within the same list.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(getActivity(),
                ActivityChanBrowser.class);

        intent.setData(mFilter.getUri());


        intent.putExtra("startID", id);

        intent.putExtra("sortorder", mFilter.getOrder(null));

        intent.putExtra("selection", mFilter.getSelection());
        intent.putExtra("selectionArgs", mFilter.getSelectionArgs());

        startActivity(intent);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the old one is not used after the loader releases it.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tagitem)  {

            // The title is a tag name or the empty-tag text. Choosing the empty tag clears the
            // category filter, because Filter compares tags by value.
            mFilter.setCurrentTag((String)item.getTitle());
            getLoaderManager().restartLoader(0, null, this);
        }else
        if (item.getItemId() == R.id.menu_sortitem)  {

            // Matches the title against option descriptions and saves the choice, so it survives
            // restarts.
            mFilter.setCurrentSelection((String)item.getTitle());
            getLoaderManager().restartLoader(0, null, this);
        }


        // Handled items also fall through to the parent, so this returns whatever the parent
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data, mFilter);

        mHeaderText.setText(mFilter.getCategoryDescription());

        // The header is hidden when no category is active, since the description is null then.
        mHeaderText.setVisibility(mFilter.getCategoryDescription() == null ?
                View.GONE:View.VISIBLE);

    }
}
