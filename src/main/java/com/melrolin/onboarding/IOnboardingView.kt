package com.melrolin.onboarding

import com.melrolin.models.playerfm.Series

/**
 * Callbacks an onboarding page implements to learn that channel, subchannel or suggestion content
 * changed.
 */
interface IOnboardingView {

    /**
     * Called when channel content is loaded.
     */
    fun onChannelsLoaded()

    /**
     * Called when channel content is restored.
     */
    fun onChannelsRestored()

    fun onSeriesSuggestionsRestored(seriesSuggestions: ArrayList<Series>?)

    fun onSeriesSuggestionsUpdated(seriesSuggestions: ArrayList<Series>?)

    /**
     * Called when subchannels content is loaded.
     */
    fun onSubchannelsLoaded()
}
