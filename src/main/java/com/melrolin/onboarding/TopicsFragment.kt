/*
 * Shows onboarding topics as checkable pills in a flow layout, reading channels, current
 * selections and subchannels from the presenter. Checking a pill tells the presenter, inserts that
 * topic's subtopic pills right after it and requests suggestions for it; unchecking only asks for
 * refreshed suggestions and leaves subtopic pills in place. visibleChannels records every channel
 * given a pill, so a subtopic is shown at most once. On restore, subtopics of already-selected
 * channels are re-added without preloading suggestions.
 */
package com.melrolin.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melrolin.customviews.CheckablePillView
import com.melrolin.databinding.FragmentTopicsBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.onboarding.models.ChannelOnboard

class TopicsFragment(val presenter: OnboardingPresenter) : Fragment(), IOnboardingView {
    
    private var _binding: FragmentTopicsBinding? = null
    private val binding get() = _binding!!
    
    /**
     * Every channel currently given a pill, top-level and subtopic; duplicate checks use
     * ChannelOnboard equality.
     */
    private val visibleChannels = mutableListOf<ChannelOnboard>()
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTopicsBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
    
    override fun onChannelsLoaded() {
        if (!isAdded)
            return
        
        // Resets to the top-level channels, and the default arguments of showTopicsPills redraw
        // all pills from scratch.
        visibleChannels.clear()
        visibleChannels.addAll(presenter.getChannelOnboards())
        
        showTopicsPills()
    }
    
    override fun onChannelsRestored() {
        if (!isAdded)
            return
        
        onChannelsLoaded()
        
        // After the top-level pills are redrawn, each selected channel is expanded again with
        // preloading off.
        for (channel in presenter.getChannelOnboards()) {
            if (presenter.getChannelsSelectedChannelsIDs().contains(channel.id)) {
                addSubtopics(channel, false)
            }
        }
    }
    
    override fun onSubchannelsLoaded() {
    }
    
    override fun onSeriesSuggestionsUpdated(newSeriesSuggestions: ArrayList<Series>?) {
    }
    
    override fun onSeriesSuggestionsRestored(restoredSeriesSuggestions: ArrayList<Series>?) {
    }
    
    // region Utils
    
    private fun showTopicsPills(
        filteredChannels: List<ChannelOnboard> = presenter.getChannelOnboards(),
        isShowingSubtopics: Boolean = false,
        pillTag: String? = null
    ) {
        // Without subtopics the layout is cleared and pills are appended. With subtopics, new
        // pills are inserted in order after the last child whose tag equals pillTag. For example,
        // a parent at index 3 with three subtopics puts them at 4, 5 and 6. If no child matches,
        // insertion starts at index 1.
        val flowLayout = binding.topicsFlowLayout
        
        if (!isShowingSubtopics) {
            flowLayout.removeAllViews()
        }
        
        var pillIndex = 0
        
        if (isShowingSubtopics) {
            var lastRootCategoryPillIndex = 0
            for (i in 0 until flowLayout.childCount) {
                val categoryPill = flowLayout.getChildAt(i)
                if (categoryPill.tag == pillTag) {
                    lastRootCategoryPillIndex = i
                }
            }
            
            pillIndex = lastRootCategoryPillIndex
        }
        
        val selected = presenter.getChannelsSelectedChannelsIDs()
        
        for (channel in filteredChannels) {
            val channelId = channel.id
            
            val topicPill = CheckablePillView(requireContext())
            topicPill.text = channel.shortTitle()
            topicPill.tag = channelId
            topicPill.isChecked = selected.contains(channelId)
            topicPill.setOnClickListener {
                // The pill flips its own check state, the presenter records it, and then
                // onTopicClicked expands subtopics or refreshes suggestions.
                topicPill.toggle()
                
                if (topicPill.isChecked) {
                    presenter.channelSelected(channel)
                } else {
                    presenter.channelUnselected(channel)
                }
                
                onTopicClicked(channel, topicPill.isChecked)
            }
            
            if (isShowingSubtopics) {
                flowLayout.addView(topicPill, ++pillIndex)
            } else {
                flowLayout.addView(topicPill)
            }
        }
    }
    
    private fun onTopicClicked(channel: ChannelOnboard, isPillChecked: Boolean) {
        if (isPillChecked) {
            // Expands with preloading for the new subtopics, then loads suggestions for the
            // checked channel itself.
            addSubtopics(channel, true)
            presenter.loadSeriesSuggestionsForChannel(
                channel.id,
                channel.slug,
                channel.shortTitle(),
                channel.evergreen
            )
        } else {
            presenter.updateSeriesSuggestions()
        }
        
        // Called after either branch, so the presenter hears of every toggle.
        presenter.channelSelectionChanged()
    }
    
    private fun addSubtopics(topic: ChannelOnboard, shouldPreloadSeriesSuggestionsIfNeeded: Boolean) {
        // A topic with no entry in the subchannel map adds nothing.
        val subtopics = presenter.getChannelsSubchannels()[topic.id]
        
        if (subtopics != null) {
            val newChannels = arrayListOf<ChannelOnboard>()
            
            for (chann in subtopics) {
                // The exact short title is used here, and the slug is copied separately after
                // construction.
                val channelOnboard = ChannelOnboard(chann.id, chann.title, chann.shortTitleExact())
                channelOnboard.slug = chann.slug
                
                // Filter out duplicates
                if (!visibleChannels.contains(channelOnboard)) {
                    visibleChannels.add(channelOnboard)
                    newChannels.add(channelOnboard)
                }
            }
            
            // Only subtopics not already visible get pills or preloading, so re-checking a topic
            // whose subtopics are still shown does nothing here.
            if (newChannels.isNotEmpty()) {
                showTopicsPills(newChannels, true, topic.id)
                
                if (shouldPreloadSeriesSuggestionsIfNeeded)
                    presenter.preloadSeriesSuggestionsForSubchannels(newChannels)
            }
        }
    }
    
    // endregion Utils
    
}
