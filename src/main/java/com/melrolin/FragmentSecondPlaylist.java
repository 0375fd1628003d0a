/*
 * Shows the secondary playlist: episodes whose ep_playlist column is set, loaded by a CursorLoader
 * in ascending ep_playlist order and shown through a StreamsAdapter on a drag-sort list. That
 * column is the only ordering key, so moving an item to the top or bottom and re-sorting both work
 * by rewriting ep_playlist through the content resolver. Long-press multi-select opens an action
 * mode whose checked ids drive deletion, position resets, bulk selection and moves.
 * disableCheckListener stops bulk selection from updating the adapter once per row. Tapping an
 * item tries casting first and plays it locally otherwise.
 */
package com.melrolin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.adapters.StreamsAdapter;
import com.melrolin.database.DB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//----------------------------------------------------------------------------------
public class FragmentSecondPlaylist extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.MultiChoiceModeListener {

    private final int MENU_GROUP = R.id.fragment_playlist_unique_id;
    /**
     * Gives the projection, selection and sort order used when the user re-sorts; the loader
     * itself always queries by ep_playlist.
     */
    private Filter mFilter;
    private StreamsAdapter mAdapter;
    private Context mContext;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // item9 and item10 read ids[0], relying on onItemCheckedStateChanged enabling them only
        // when exactly one row is checked.
        long[] ids = getListView().getCheckedItemIds();
        Context appContext = getActivity().getApplicationContext();

        switch (item.getItemId()) {
            case R.id.item1:
                CommonMethods.deleteFromPlaylist(appContext, ids);
                break;
            case R.id.item8:
                CommonMethods.resetListenedPosition(appContext, ids);
                break;

            // The bulk-select items replace the current checks with a set of adapter positions:
            // the old rows, the listened rows, or every row.
            case R.id.item5:
                checkPositions(mAdapter.getOldPositions());
                return false;

            case R.id.item4:
                checkPositions(mAdapter.getListenedPositions());
                return false;

            case R.id.item6:
                checkPositions(new HashSet<Integer>(mAdapter.getCursorPositions()));
                return false;

            case R.id.item9:
                moveToTopOrBottom(ids[0], false);
                return true;

            case R.id.item10:
                moveToTopOrBottom(ids[0], true);
                return true;

            case R.id.item11:
                CommonMethods.clearSecondaryPlaylist(appContext);
                break;
        }
        return false;
    }

    //----------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 delivers the playlist cursor to onLoadFinished; the adapter was created
        // without a cursor, so the list stays empty until then.
        getLoaderManager().initLoader(0, null, this);
        ((DragSortListView) getListView()).setAdapter(mAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);  // this = fragment
    }

    boolean disableCheckListener = false;

    /**
     * Replaces the checked rows with the given adapter positions. The listener is muted during the
     * loop and re-enabled just before the last row is checked, so onItemCheckedStateChanged runs
     * once. For example, three positions give two silent checks and one that updates the adapter
     * and the move items. An empty set only clears the choices.
     */
    private void checkPositions(Set<Integer> positions) {
        disableCheckListener = true;
        getListView().clearChoices();
        List<Integer> l = new ArrayList<Integer>(positions);
        int size = l.size();
        for (int i = 0; i < size; i++) {
            if ((size - 1) == i) {
                disableCheckListener = false;
            }
            getListView().setItemChecked(l.get(i), true);
        }
        disableCheckListener = false;
    }

    /**
     * Writes a value past one end of the ep_playlist range. With a highest value of 5000, moving
     * to bottom gives 6000; with a lowest of 2000, moving to top gives 1000.
     */
    private void moveToTopOrBottom(long id, boolean moveToBottom) {
        // Stays -1 when the playlist is empty, which gives -1001 for top or 999 for bottom.
        long position = -1l;
        long positionModifier = -1000l;
        if (moveToBottom) {
            positionModifier = 1000l;
        }
        // The moved item is itself in this query, so if it already holds the targeted end it moves
        // a further 1000 outward.
        Cursor list = getActivity().getContentResolver().query(DB.Episode.CONTENT_URI, null,
                "ep_playlist IS NOT NULL",
                null, "ep_playlist ASC");
        if (moveToBottom) {
            if (list.moveToLast()) {
                position = list.getLong(list.getColumnIndex("ep_playlist"));
            }
        } else {
            if (list.moveToFirst()) {
                position = list.getLong(list.getColumnIndex("ep_playlist"));
            }
        }
        position = position + positionModifier;
        list.close();

        ContentValues values = new ContentValues(1);
        values.put("ep_playlist", position);
        getActivity().getContentResolver().update(DB.Episode.CONTENT_URI, values,
                "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Reassigns the playlist positions of all items in the current filter order.
     */
    private void reorderPlaylistDatabaseWise() {
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(DB.Episode.CONTENT_URI, mFilter.getProjection(),
                mFilter.getSelection(), mFilter.getSelectionArgs(), mFilter.getOrder(null));

        // Positions are spaced 10000 apart, ending around the current time
        c.moveToPosition(-1);
        // For example, three rows at time T get T-30000, T-20000 and T-10000 in filter order, and
        // the loader's ascending sort shows them in that order.
        long start = System.currentTimeMillis() - 10000 * c.getCount();
        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndex("_id"));
            ContentValues cv = new ContentValues();
            cv.put("ep_playlist", start);
            // Each row is written in its own update call, one per cursor row.
            cr.update(DB.Episode.CONTENT_URI, cv, "_id = ?",
                    new String[]{id});
            start += 10000;
        }
        c.close();
    }

    //----------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filter preset for the secondary playlist; the options menu changes its current sort, and
        // reordering reads it back.
        mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.secondaryplaylist,
                getActivity().getApplicationContext());
        // Starts without a cursor; onLoadFinished and onLoaderReset swap cursors in and out.
        mAdapter = new StreamsAdapter(getActivity(), null, 0);
        setHasOptionsMenu(true);
        // Application context kept for the casting call in onListItemClick.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.playlist_amode, menu);
        return true;
    }

    //----------------------------------------------------------------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<Cursor> l = new CursorLoader(getActivity(), DB.Episode.CONTENT_URI,
                null
                // projection
                , "ep_playlist IS NOT NULL",
                null
                // selection args
                , "ep_playlist ASC"  // sort order
        );
        // Reloads start at least 200 ms after the previous load finishes, so a burst of changes
        // such as the row-by-row re-sort causes fewer queries.
        l.setUpdateThrottle(200L);
        return l;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The categories item is removed before the playlist options and the filter's sort entries
        // are added.
        menu.removeItem(R.id.menuitem_categories);
        inflater.inflate(R.menu.playlist_options, menu);
        mFilter.addSortToMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // An empty id array clears the adapter's own checked marks when the action mode ends.
        mAdapter.setItemChecked(new long[]{});
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // checkPositions mutes this for all but its final check.
        if (disableCheckListener) {
            return;
        }
        long[] ids = getListView().getCheckedItemIds();
        mAdapter.setItemChecked(ids);
        // Move to top and move to bottom need exactly one target, because onActionItemClicked uses
        // ids[0].
        mode.getMenu().findItem(R.id.item9).setEnabled(ids.length == 1);
        mode.getMenu().findItem(R.id.item10).setEnabled(ids.length == 1);
    }

    //----------------------------------------------------------------------------------
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When castIfConnected returns true, local playback and the scroll are skipped.
        if(CommonMethods.castIfConnected(mContext, com.google.android.gms.cast.framework.CastContext.getSharedInstance(), id)) {
            return;
        }
        // versucht das Item direkt zu spielen
        CommonMethods.play(getActivity(), id, false);
        getListView().smoothScrollToPosition(position);
        super.onListItemClick(l, v, position, id);
    }

    //----------------------------------------------------------------------------------
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sortitem) {
            // Set current sort selection
            mFilter.setCurrentSelection((String) item.getTitle());
            Toast.makeText(getActivity(), R.string.reordering, Toast.LENGTH_SHORT).show();
            // Reorder the playlist in the background
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    reorderPlaylistDatabaseWise();
                    return null;
                }
            };
            task.execute();

        }
        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu built in onCreateActionMode was not
        // changed.
        return false;
    }
}
//----------------------------------------------------------------------------------
