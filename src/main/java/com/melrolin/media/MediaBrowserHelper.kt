/*
 * Builds the media browse tree served through MediaBrowserServiceCompat. getRoot gives the root id
 * with layout hints. loadChildren answers the root with a menu built in memory and sends every
 * other parent id to browseMediaItem. There, the podcasts node lists series and the episode-type
 * nodes list non-video episodes; a series node's id is its row id prefixed with SERIES_PREFIX.
 * Database-backed loads detach the Result, query the content provider on the diskIO executor and
 * post sendResult back through a lazily created main-thread Handler. Row caps come from
 * ContentLoaderLimit.
 */
package com.melrolin.media

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

import androidx.media.MediaBrowserServiceCompat

import com.melrolin.Filter
import com.melrolin.R
import com.melrolin.database.DB
import com.melrolin.settings.PrefUtils
import com.melrolin.utils.AppExecutors
import com.melrolin.utils.DateTimeUtils

object MediaBrowserHelper {
    /**
     * Created on first use by runOnMainThread and reused for every later post.
     */
    private var mainThread: Handler? = null

    /**
     * isFullyPlayed is checked first, so an episode with both flags set gets status 2, not 1.
     */
    private fun buildEpisodeItem(
        episodeId: String,
        title: String?,
        subtitle: String?,
        imageUri: Uri?,
        hasProgress: Boolean,
        isFullyPlayed: Boolean
    ): MediaBrowserCompat.MediaItem {
        // Completion status: 0 = not played, 1 = partially played, 2 = fully played
        var playbackPosition = 0
        if (isFullyPlayed) {
            playbackPosition = 2
        } else if (hasProgress) {
            playbackPosition = 1
        }
        // The raw episode id becomes the media id. Only series ids get SERIES_PREFIX, so routing
        // by prefix keeps the two apart.
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(episodeId)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setIconUri(imageUri)
            .setExtras(Bundle().apply {
                putInt(
                    "android.media.extra.PLAYBACK_STATUS",
                    playbackPosition
                )
            })
            .build()

        // Marked playable so clients start playback instead of trying to browse into it.
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

    /**
     * Browsable with a prefixed id, so opening a series comes back through loadChildren and
     * browseMediaItem into the per-series branch of loadEpisodes.
     */
    private fun buildSeriesItem(seriesId: String, title: String?, imageUri: Uri?): MediaBrowserCompat.MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(buildSeriesMediaId(seriesId))
            .setTitle(title)
            .setIconUri(imageUri)
            .build()

        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    /**
     * A null seriesId is concatenated as the text "null".
     */
    private fun buildSeriesMediaId(seriesId: String?): String {
        // Example: seriesId "42" gives "com.melrolin.media.series/42".
        return MediaId.SERIES_PREFIX.id + seriesId
    }

    /**
     * Top-level nodes carry only an id and a title, with no icon or subtitle.
     */
    private fun buildTopLevelMenuItem(mediaId: String, title: String): MediaBrowserCompat.MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .build()

        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    private fun loadSeries(
        context: Context,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem?>>
    ) {
        // Detaching lets this method return before the result exists; sendResult is then called
        // later from the posted main-thread Runnable.
        result.detach()

        val executor = AppExecutors.getINSTANCE().diskIO
        executor.execute {

            val items: MutableList<MediaBrowserCompat.MediaItem?> = ArrayList<MediaBrowserCompat.MediaItem?>()

            // The channels filter supplies the URI, selection, arguments and sort order. The order
            // is capped at the SERIES limit of 100 rows.
            val filter =
                Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, context)

            val projection = arrayOf<String?>(
                "_id",
                "ch_title",
                "ch_imageurl"
            )

            var c =
                context.contentResolver.query(
                    filter.uri,
                    projection,
                    filter.selection,
                    filter.selectionArgs,
                    filter.getOrder(ContentLoaderLimit.SERIES.limit)
                )

            // A null or empty cursor skips the loop, but an empty list is still sent, so the
            // caller is always answered.
            if (c != null && c.moveToFirst()) {
                val id_idx = c.getColumnIndex("_id")
                val title_idx = c.getColumnIndex("ch_title")
                val imageUrl_idx = c.getColumnIndex("ch_imageurl")

                while (!c.isAfterLast) {
                    val seriesId = c.getString(id_idx)
                    val title = c.getString(title_idx)
                    val imageUrl = c.getString(imageUrl_idx)

                    // A null or empty image URL gives the item no icon instead of parsing an empty
                    // Uri.
                    val iconUri = if ((imageUrl?.isNotEmpty() == true)) Uri.parse(imageUrl) else null

                    items.add(this.buildSeriesItem(seriesId, title, iconUri))

                    c.moveToNext()
                }
            }

            c?.close()


            // Results are delivered on the main thread even though the query ran on diskIO.
            runOnMainThread(Runnable {
                result.sendResult(items)
            })
        }
    }

    /**
     * replace removes every occurrence of the prefix, not just the leading one.
     */
    private fun parseSeriesIdFromSeriesMediaId(seriesMediaId: String): String {
        // Example: "com.melrolin.media.series/42" gives "42".
        return seriesMediaId.replace(MediaId.SERIES_PREFIX.id, "")
    }


    @JvmStatic
    fun getRoot(): MediaBrowserServiceCompat.BrowserRoot {
        // The root id is MediaId.ROOT, which loadChildren recognises to return the top-level menu.
        return  MediaBrowserServiceCompat.BrowserRoot(MediaId.ROOT.id,
            Bundle().apply {
                // Browsable items as grid
                putInt(
                    "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    2
                )

                // Playable items as list
                putInt(
                    "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                    1
                )
            }
        )
    }

    /**
     * Always three entries (podcasts, episodes, downloads) plus at most one more. The result has 3
     * or 4 items.
     */
    private fun getTopLevelMenuMediaItems(context: Context): MutableList<MediaBrowserCompat.MediaItem?> {
        val results: MutableList<MediaBrowserCompat.MediaItem?> = ArrayList<MediaBrowserCompat.MediaItem?>()
        results.add(
            buildTopLevelMenuItem(
                MediaId.PODCASTS.id,
                context.getString(R.string.tab_PODCASTS)
            )
        )
        results.add(
            buildTopLevelMenuItem(
                MediaId.EPISODES.id,
                context.getString(R.string.tab_EPISODES)
            )
        )
        results.add(
            buildTopLevelMenuItem(
                MediaId.DOWNLOADS.id,
                context.getString(R.string.tab_DOWNLOADS)
            )
        )

        // Classic mode takes precedence. With both settings on, only PLAYLIST is added. STREAMS
        // appears only when classic mode is off and streams are enabled.
        if (PrefUtils.getClassicMode(context)) {
            results.add(
                buildTopLevelMenuItem(
                    MediaId.PLAYLIST.id,
                    context.getString(R.string.tab_PLAYLIST)
                )
            )
        } else if (PrefUtils.playlistStreamsEnabled(context)) {
            results.add(
                buildTopLevelMenuItem(
                    MediaId.STREAMS.id,
                    context.getString(R.string.tab_STREAMS)
                )
            )
        }

        return results
    }

    /**
     * The root is answered at once, with no detach or background work. Any other id may be
     * answered asynchronously by the loaders.
     */
    @JvmStatic
    fun loadChildren(
        context: Context,
        parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem?>>
    ) {
        if (MediaId.ROOT.id == parentId) {
            result.sendResult(getTopLevelMenuMediaItems(context))
            return
        }

        browseMediaItem(context, parentId, result)
    }

    private fun loadEpisodes(
        context: Context, parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem?>>
    ) {
        result.detach()

        val executor = AppExecutors.getINSTANCE().diskIO
        executor.execute {

            val items: MutableList<MediaBrowserCompat.MediaItem?> = ArrayList<MediaBrowserCompat.MediaItem?>()

            var filter: Filter? = null
            var uri: Uri? = null
            var selection: String? = null
            var selectionArgs: Array<String?>? = null
            var order: String? = null

            // Series ids bypass Filter and query the episode table directly by parent, newest
            // first. The limit is appended into the order text, for example "ep_pubtime DESC LIMIT
            // 100".
            if (parentId.startsWith(MediaId.SERIES_PREFIX.id)) {
                val seriesId = parseSeriesIdFromSeriesMediaId(parentId)

                uri = DB.Episode.CONTENT_URI
                selection = "ep_parent =?"
                selectionArgs = arrayOf<String?>(seriesId)
                order =
                    "ep_pubtime DESC LIMIT " +
                            ContentLoaderLimit.SERIES_EPISODES.limit
            } else {
                // Each tab maps to a Filter type. Downloads also drops rows with a non-empty
                // ep_error. STREAMS and PLAYLIST share the secondaryplaylist filter.
                if (parentId == MediaId.EPISODES.id) {
                    filter =
                        Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, context)
                    selection = filter.selection
                } else if (parentId == MediaId.DOWNLOADS.id) {
                    filter =
                        Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, context)
                    selection =
                        filter.selection + " AND (ep_error IS NULL OR ep_error ='')"
                } else if (parentId == MediaId.STREAMS.id || parentId == MediaId.PLAYLIST.id) {
                    filter =
                        Filter.FilterFactory.getFilter(Filter.FilterFactory.type.secondaryplaylist, context)
                    selection = filter.selection
                }

                // Reached only for an id matching no tab. An empty list is still posted.
                // return@execute leaves the executor lambda, not loadEpisodes.
                if (filter == null) {
                    runOnMainThread(Runnable {
                        result.sendResult(emptyList())
                    })

                    return@execute
                }

                // Filtered tabs take URI, arguments and order from the filter, with the order
                // capped at 250 rows.
                uri = filter.uri
                selectionArgs = filter.getSelectionArgs()
                order = filter.getOrder(ContentLoaderLimit.EPISODES.limit)
            }

            // Exclude video episodes
            if (!selection.isNullOrEmpty()) {
                // This runs after both branches, so series queries are filtered too. For example,
                // "ep_parent =?" becomes "ep_parent =? AND ep_isvideo != 1".
                selection = "$selection AND ep_isvideo != 1"
            }else{
                // With no selection from the filter, the video exclusion becomes the whole clause.
                selection = "ep_isvideo != 1"
            }

            var c = null as Cursor?

            val projection =
                arrayOf<String?>(
                    "_id", "ep_title", "ep_pubtime",
                    "ep_dur", "ch_imageurl", "ep_listened"
                )
            c = context.contentResolver.query(
                uri,
                projection,
                selection,
                selectionArgs,
                order
            )

            if (c != null && c.moveToFirst()) {
                val id_idx = c.getColumnIndex("_id")
                val title_idx = c.getColumnIndex("ep_title")
                val published_idx = c.getColumnIndex("ep_pubtime")
                val durationIdx = c.getColumnIndex("ep_dur")
                val imageUrl_idx = c.getColumnIndex("ch_imageurl")
                val listenedIdx = c.getColumnIndex("ep_listened")

                while (!c.isAfterLast) {
                    val episodeId = c.getString(id_idx)
                    val title = c.getString(title_idx)
                    val published = c.getLong(published_idx)
                    val duration = c.getLong(durationIdx)
                    val imageUrl = c.getString(imageUrl_idx)
                    val listened = c.getInt(listenedIdx)

                    val iconUri = if ((imageUrl?.isNotEmpty() == true)) Uri.parse(imageUrl) else null

                    // For example, listened 10000 sets both flags, and buildEpisodeItem gives
                    // status 2. 5000 gives status 1, and 0 gives status 0.
                    val isFullyPlayed = (listened >= 10000)
                    val isPlayedPartially = listened > 0

                    // Populate subtitle with duration and publication date
                    val durationText = DateTimeUtils.millisecondsToDurationText(
                        context,
                        duration, true
                    )
                    // Time-ago text is preferred, prefixed by the duration and a bullet separator
                    // when both exist. If time-ago is empty, the duration alone is used. If the
                    // duration is empty, time-ago stands alone.
                    var subtitle = DateTimeUtils.getTimeAgoShort(context, published)
                    if (subtitle.isNullOrEmpty()) {
                        subtitle = durationText
                    } else if (!durationText.isNullOrEmpty()) {
                        subtitle = durationText + " \u2022 " + subtitle
                    }

                    items.add(
                        buildEpisodeItem(
                            episodeId,
                            title, subtitle, iconUri, isPlayedPartially, isFullyPlayed
                        )
                    )

                    c.moveToNext()
                }
            }

            // The cursor is closed before posting the result, including when it was empty.
            c?.close()


            runOnMainThread(Runnable {
                result.sendResult(items)
            })
        }
    }


    /**
     * Routes each id to its loader. An unknown id is answered at once with an empty list, without
     * detaching.
     */
    private fun browseMediaItem(
        context: Context, parentId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem?>>
    ) {
        if (MediaId.PODCASTS.id == parentId) {
            loadSeries(context, result)
        } else if (MediaId.EPISODES.id == parentId || MediaId.DOWNLOADS.id == parentId ||
            MediaId.STREAMS.id == parentId || MediaId.PLAYLIST.id == parentId ||
            parentId.startsWith(MediaId.SERIES_PREFIX.id)
        ) {
            loadEpisodes(context, parentId, result)
        } else {
            // Unknown parentId
            result.sendResult(emptyList<MediaBrowserCompat.MediaItem?>())
        }
    }

    /**
     * Posts instead of running directly, so a caller already on the main thread still gets its
     * Runnable run later, not inline.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (mainThread == null) {
            mainThread = Handler(Looper.getMainLooper())
        }
        mainThread?.post(runnable)
    }

    /**
     * SERIES caps loadSeries, SERIES_EPISODES caps the per-series query, and EPISODES caps the
     * filtered tabs.
     */
    private enum class ContentLoaderLimit(val limit: Int) {
        SERIES(100), SERIES_EPISODES(100), EPISODES(250)
    }

    /**
     * SERIES_PREFIX ends with "/" and is never a node on its own. It is matched with startsWith,
     * and a series row id follows it.
     */
    private enum class MediaId(val id: String) {
        ROOT("com.melrolin.mediaroot"),
        PODCASTS("com.melrolin.media.podcasts"),
        EPISODES("com.melrolin.media.episodes"),
        DOWNLOADS("com.melrolin.media.downloads"),
        STREAMS("com.melrolin.media.streams"),
        PLAYLIST("com.melrolin.media.playlist"),
        SERIES_PREFIX("com.melrolin.media.series/")
    }
}
