/*
 * Closed set of channel-list rows: single Header and Footer markers, a Channel holding one stored
 * channel's fields, and a sponsored entry that wraps a Series.
 */
package com.melrolin.adapters

import com.melrolin.models.playerfm.Series

sealed interface ChannelItem {

    object Header : ChannelItem

    object Footer : ChannelItem

    data class Channel(
        val id: Long,
        val title: String?,
        val feedLink: String,
        val imageUrl: String?,
        val autoDownload: Boolean,
        val notifications: Boolean,
        val disabled: Boolean,
        val lastCheck: Long,
        val countNewAfterLastRefresh: Long,
        val exception: Exception?,
        val metaLastEpisodeTime: Long
    ) : ChannelItem

    /**
     * Item for sponsored content.
     */
    data class SponsoredContent(val series: Series) : ChannelItem
}
