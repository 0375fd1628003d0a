/*
 * Groups onboarding selections: a language plus lists of channels, series and top-level channel
 * ids, all nullable.
 */
package com.melrolin.onboarding.models

import com.melrolin.models.playerfm.Series

data class UserOnboard(
    var language: String? = null,
    var channels: ArrayList<ChannelOnboard>? = null,
    var series: ArrayList<Series>? = null,
    var topLevelChannelsIds: ArrayList<String>? = null
)
