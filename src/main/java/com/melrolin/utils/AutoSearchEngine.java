/*
 * Handles a play-from-search intent by running a fallback chain of content-provider queries:
 * downloads first, then episodes, then channels, playing the first match found. checkSearch
 * filters the intent and moves the search onto the disk IO executor. Each search step either plays
 * the id in the first column of its first row or hands the same query to the next step. When no
 * channel matches, or a matched channel has no episodes, playback of whatever the media controller
 * already holds is resumed instead.
 */
package com.melrolin.utils;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import com.melrolin.CommonMethods;
import com.melrolin.Filter;

public class AutoSearchEngine {
    private final Context context;
    private final MediaControllerCompat mediaController;

    public AutoSearchEngine(Context context, MediaControllerCompat mediaController) {
        this.context = context;
        this.mediaController = mediaController;
    }

    /**
     * Queries episodes whose ep_parent equals the channel id, in the filter's default order, and
     * plays the first row; a channel with no episodes falls back to resuming current playback.
     */
    private void loadEpisodeFromChannel(long chId) {
        Filter filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, context);
        String sel = "ep_parent = ?";
        String[] selArgs = new String[]{String.valueOf(chId)};
        Cursor cursor = context.getContentResolver().query(filter.getUri(), filter.getProjection(),
                sel, selArgs,
                filter.getOrder(null));
        if (cursor.moveToFirst()) {
            playEpisode(cursor.getLong(0));
        }
        else
            resumeCurrentEpisode();
        cursor.close();
    }

    private void playEpisode(long epId) {
        CommonMethods.play(context, epId, false);
    }

    /**
     * Does nothing when no media controller was given or it exposes no transport controls.
     */
    private void resumeCurrentEpisode() {
        if (mediaController != null && mediaController.getTransportControls() != null) {
            mediaController.getTransportControls().play();
        }
    }

    private void searchChannels(String query) {
        Filter filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, context);
        filter.setTextSearch(query);
        String[] proj = {"_id"};
        Cursor cursor = context.getContentResolver().query(filter.getUri(), proj,
                filter.getSelection(), filter.getSelectionArgs(),
                filter.getOrder(null));
        // The projection is only _id, so column 0 here is the channel id.
        if (cursor.moveToFirst())
            loadEpisodeFromChannel(cursor.getLong(0));
        else
            resumeCurrentEpisode();
        cursor.close();
    }

    private void searchDownloads(String query) {
        Filter filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, context);
        filter.setTextSearch(query);
        Cursor cursor = context.getContentResolver().query(filter.getUri(), filter.getProjection(),
                filter.getSelection(), filter.getSelectionArgs(),
                filter.getOrder(null));
        if (cursor.moveToFirst()) {
            playEpisode(cursor.getLong(0));
        }
        else
            searchEpisodes(query);
        // Closed only after the nested search returns, so along the full chain up to four cursors
        // are open at once.
        cursor.close();
    }

    private void searchEpisodes(String query) {
        Filter filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, context);
        filter.setTextSearch(query);
        Cursor cursor = context.getContentResolver().query(filter.getUri(), filter.getProjection(),
                filter.getSelection(), filter.getSelectionArgs(),
                filter.getOrder(null));
        if (cursor.moveToFirst()) {
            playEpisode(cursor.getLong(0));
        }
        else
            searchChannels(query);
        cursor.close();
    }

    public void checkSearch(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // Any action other than media play-from-search is ignored.
        if (intent.getAction().compareTo(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) != 0) return;
        String query = intent.getStringExtra(SearchManager.QUERY);
        // A missing or empty query resumes current playback on the calling thread; a real query is
        // searched on the disk IO executor instead.
        if (TextUtils.isEmpty(query))
            resumeCurrentEpisode();
        else
            AppExecutors.getINSTANCE().getDiskIO().execute(() -> performSearch(query));
    }

    public void performSearch(String query) {
        searchDownloads(query);
    }
}
