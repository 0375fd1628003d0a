/*
 * Turns a channel query cursor into Channel items by walking every row from the first and reading
 * each column by name. Integer flags become booleans, and a Base64 text column becomes a stored
 * Exception.
 */
package com.melrolin.adapters

import android.annotation.SuppressLint
import android.database.Cursor
import com.melrolin.utils.Misc

/**
 * Helper object to convert Cursor containing channels from database to list of [ChannelItem].
 */
object ChannelsDbConverter {

    @SuppressLint("Range")
    fun convert(cursor: Cursor): List<ChannelItem.Channel> {
        val channels = mutableListOf<ChannelItem.Channel>()
        // moveToFirst returns false for an empty cursor, so a query with no rows gives an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getLong(cursor.getColumnIndex("_id"))
                val title = cursor.getString(cursor.getColumnIndex("ch_title"))
                val feedLink = cursor.getString(cursor.getColumnIndex("ch_feedlink"))
                val imageUrl = cursor.getString(cursor.getColumnIndex("ch_imageurl"))
                // Only the exact value 1 counts as true: a stored 0, or any other number such as
                // 2, gives false.
                val autoDownload = cursor.getInt(cursor.getColumnIndex("ch_autod")) == 1
                val notifications = cursor.getInt(cursor.getColumnIndex("ch_notif")) == 1
                val disabled = cursor.getInt(cursor.getColumnIndex("ch_disabled")) == 1
                val lastCheck = cursor.getLong(cursor.getColumnIndex("ch_lastcheck"))
                val countNewAfterLastRefresh = cursor.getLong(cursor.getColumnIndex("ch_newcount"))
                // The stack-trace column holds a Base64 serialized object. The result is cast to a
                // nullable Exception, so a null result leaves exception null.
                val exception = Misc.deserializeBase64Object(
                    cursor.getString(cursor.getColumnIndex("ch_stacktrace"))
                ) as Exception?
                val metaLastEpisodeTime = cursor.getLong(cursor.getColumnIndex("ch_leptime"))

                val channel = ChannelItem.Channel(
                    id = id,
                    title = title,
                    feedLink = feedLink,
                    imageUrl = imageUrl,
                    autoDownload = autoDownload,
                    notifications = notifications,
                    disabled = disabled,
                    lastCheck = lastCheck,
                    countNewAfterLastRefresh = countNewAfterLastRefresh,
                    exception = exception,
                    metaLastEpisodeTime = metaLastEpisodeTime
                )
                channels.add(channel)
            } while (cursor.moveToNext())
        }
        // The cursor is left past the last row and is not closed here, so the caller still owns
        // it.
        return channels
    }
}
