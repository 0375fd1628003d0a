/*
 * Shows a list of suggested series during onboarding. Incoming suggestions are split into a first
 * page of up to 20 and a reserve of up to 80, and a footer button moves the reserve into the list
 * in batches of 20. Every change in subscription state is forwarded to the presenter through
 * seriesSelected, whether it comes from a row, the add/remove-all buttons or newly appended
 * series. Sponsored-series impressions are queued until an OnboardingPageSelectedSeriesSuggestions
 * event arrives over EventBus, which is registered only between onResume and onPause. After the
 * first layout, the number of rows that fit on screen is reported to the presenter, using a row
 * height measured in onCreate.
 */
package com.melrolin.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.melrolin.R
import com.melrolin.campaigns.CampaignsAnalytics
import com.melrolin.customviews.OnboardingSeriesItem
import com.melrolin.databinding.FragmentSeriesSuggestionsBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.Events
import kotlin.math.ceil
import de.greenrobot.event.EventBus

class SeriesSuggestionsFragment(val presenter: OnboardingPresenter) : Fragment(), IOnboardingView {
    
    /**
     * Rows currently displayed; each new adapter is built around this list, and changes to it are
     * followed by notifyDataSetChanged.
     */
    private val suggestionsSeries = mutableListOf<Series>()
    /**
     * Reserve of suggestions beyond the first page, drained in batches by
     * addMoreSeriesFromPreloadedSuggestion.
     */
    private val suggestionsMoreSeries = mutableListOf<Series>()
    /**
     * Sponsored series shown before the page was selected, kept without duplicates until
     * reportPendingSponsoredContentImpressions reports and clears them.
     */
    private val pendingSeriesImpressions = mutableListOf<Series>()
    
    private var _binding: FragmentSeriesSuggestionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!
    private lateinit var loadMoreButton: View
    
    private var adapter: SeriesSuggestionsAdapter? = null
    /**
     * Pixel height of one row, taken from a sample item that is never attached; it is the divisor
     * for the visible-row count.
     */
    private var seriesItemHeight = 0
    
    /**
     * Set when the page is selected before any adapter exists, so the first suggestions load
     * reports the pre-subscribed series instead.
     */
    private var setInitialSeriesWhenLoaded = false
    private var pageWasSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val sampleSeries = OnboardingSeriesItem(requireContext())
        // Passing 0 for both specs means UNSPECIFIED with no size limit, so the item reports its
        // natural height.
        sampleSeries.measure(0, 0)
        seriesItemHeight = sampleSeries.measuredHeight
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSeriesSuggestionsBinding.inflate(inflater, container, false)
        // The list is passed as parent only for layout params and the view is not attached;
        // afterViews adds it as the footer.
        loadMoreButton = inflater.inflate(R.layout.onboarding_series_load_more_button, binding.listView, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        afterViews()
        // Defers counting until the list has been laid out and has its real height.
        calculateFirstInvisibleSeriesItemPosition()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding, so binding must not be read again until onCreateView runs.
        _binding = null
    }
    
    override fun onChannelsLoaded() {
    }
    
    override fun onChannelsRestored() {
    }
    
    private fun afterViews() {
        binding.addAllButton.setOnClickListener { addAllClicked() }
        binding.removeAllButton.setOnClickListener { removeAllClicked() }
        
        loadMoreButton.setOnClickListener { addMoreSeriesFromPreloadedSuggestion() }
        
        binding.listView.addFooterView(loadMoreButton)
    }
    
    private fun addAllClicked() {
        adapter?.let {
            // After the adapter updates its rows, its whole series list is sent to the presenter
            // as selected.
            it.addAll()
            it.series?.let { series ->
                presenter.seriesSelected(series, true)
            }
        }
    }
    
    private fun removeAllClicked() {
        adapter?.let {
            // Same as add-all, but the whole list is reported as unselected.
            it.removeAll()
            it.series?.let { series ->
                presenter.seriesSelected(series, false)
            }
        }
    }
    
    /**
     * Moves up to 20 reserve series that are not already displayed into the list. Each examined
     * entry leaves the reserve, including skipped duplicates. Non-sponsored ones are reset to
     * unsubscribed while sponsored ones keep their flag. For example, a reserve of 25 with 2
     * duplicates near the front consumes 22 entries, adds 20 and leaves 3.
     */
    private fun addMoreSeriesFromPreloadedSuggestion() {
        if (suggestionsMoreSeries.isEmpty())
            return
        
        val iterator = suggestionsMoreSeries.iterator()
        var i = 0
        
        while (iterator.hasNext() && i < SERIES_PER_PAGE) {
            val series = iterator.next()
            if (!suggestionsSeries.contains(series)) {
                if (!series.isSponsoredContent) {
                    series.isSubscribed = false
                }
                
                suggestionsSeries.add(series)
                presenter.seriesSelected(series, series.isSubscribed)
                
                i++
            }
            // Removing through the iterator avoids a ConcurrentModificationException and also
            // drops entries that were skipped as duplicates.
            iterator.remove()
        }
        
        adapter?.notifyDataSetChanged()
        updateMoreSeriesBtnVisibility()
    }
    
    private fun setNewAdapter() {
        adapter = SeriesSuggestionsAdapter(
            requireContext(),
            suggestionsSeries,
            object : SeriesSuggestionsAdapter.SubscribeListener {
                override fun onSubscribeStatusChanged(series: Series?, subscribed: Boolean) {
                    // Toggles from a single row reach the presenter only when the row has a
                    // series.
                    series?.let { presenter.seriesSelected(it, subscribed) }
                }
            },
            object : OnboardingSeriesItem.SponsoredContentImpressionListener {
                override fun sponsoredSeriesImpression(series: Series) {
                    // impression is considered when the page is selected, not when show in list
                    if (pageWasSelected) {
                        CampaignsAnalytics.onboardingSponsoredContentImpression(series)
                    } else {
                        if (!pendingSeriesImpressions.contains(series)) {
                            pendingSeriesImpressions.add(series)
                        }
                    }
                }
            })
        
        binding.listView.adapter = adapter
        updateMoreSeriesBtnVisibility()
    }
    
    /**
     * Rebuilds both lists from scratch: the first 20 go to the display, the next 80 to the
     * reserve, and anything past 100 is ignored. A null input leaves both lists empty. For
     * example, 130 suggestions give 20 shown, 80 reserved and 30 dropped.
     */
    override fun onSeriesSuggestionsUpdated(newSeriesSuggestions: ArrayList<Series>?) {
        if (!isAdded)
            return
        
        binding.loadingProgress.visibility = View.GONE
        
        suggestionsSeries.clear()
        suggestionsMoreSeries.clear()
        
        if (newSeriesSuggestions != null) {
            var newSeriesCount = 0
            for (s in newSeriesSuggestions) {
                if (newSeriesCount >= SERIES_TOTAL)
                    break
                
                if (newSeriesCount < SERIES_PER_PAGE)
                    suggestionsSeries.add(s)
                else
                    suggestionsMoreSeries.add(s)
                
                newSeriesCount++
            }
        }
        
        // Must be read before setNewAdapter, which always assigns adapter.
        val isFirstLoad = adapter == null
        
        setNewAdapter()
        
        // Only on the first load after the page was already selected: pre-subscribed displayed
        // series go to the presenter immediately, and the flag is cleared so it happens once.
        if (isFirstLoad && setInitialSeriesWhenLoaded) {
            setInitialSeriesWhenLoaded = false
            adapter?.series?.let { series ->
                val subSeries = series.filter { s -> s.isSubscribed }
                if (subSeries.isNotEmpty())
                    presenter.seriesSelected(subSeries, true)
            }
        }
    }
    
    override fun onSeriesSuggestionsRestored(restoredSeriesSuggestions: ArrayList<Series>?) {
        if (!isAdded)
            return
        
        binding.loadingProgress.visibility = View.GONE
        
        // With nothing displayed yet, the restored list is treated as a fresh update; otherwise
        // the current lists are kept and only a new adapter is attached for the new view.
        if (suggestionsSeries.isEmpty()) {
            onSeriesSuggestionsUpdated(restoredSeriesSuggestions)
        } else {
            setNewAdapter()
        }
    }
    
    override fun onSubchannelsLoaded() {
    }
    
    private fun reportPendingSponsoredContentImpressions() {
        for (series in pendingSeriesImpressions) {
            CampaignsAnalytics.onboardingSponsoredContentImpression(series)
        }
        pendingSeriesImpressions.clear()
    }
    
    // region Utils
    
    private fun updateMoreSeriesBtnVisibility() {
        // The footer becomes visible only when at least 10 reserve entries are not already
        // displayed, so 1 to 9 leftover series stay hidden.
        var hasMoreNotCurrentSuggestions = false
        
        if (!suggestionsMoreSeries.isEmpty()) {
            var count = 0
            for (moreSrc in suggestionsMoreSeries) {
                if (!suggestionsSeries.contains(moreSrc)) {
                    count++
                }
            }
            if (count >= 10) {
                hasMoreNotCurrentSuggestions = true
            }
        }
        
        loadMoreButton.visibility = if (hasMoreNotCurrentSuggestions) View.VISIBLE else View.GONE
    }
    
    private fun calculateFirstInvisibleSeriesItemPosition() {
        binding.listView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the count is sent once, not on every later layout pass.
                binding.listView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                
                // calculate amount of visible items
                val visibleItemsCount = ceil(
                    (binding.listView.height - binding.listView.paddingTop).toFloat() / seriesItemHeight
                ).toInt()
                // Rounded up so a partly visible row counts. For example, (1000 − 40) / 200 = 4.8
                // gives 5.
                presenter.setSeriesSuggestionsFirstInvisiblePosition(visibleItemsCount)
            }
        })
    }
    
    // endregion Utils
    
    // region Events
    
    fun onEvent(event: Events.OnboardingPageSelectedSeriesSuggestions) {
        // From here on, impressions are reported immediately.
        pageWasSelected = true
        
        // With an adapter, currently subscribed displayed series are sent now; without one, they
        // are sent when the first suggestions arrive.
        if (adapter != null) {
            adapter?.let {
                it.series?.let { series ->
                    val subSeries = series.filter { s -> s.isSubscribed }
                    if (subSeries.isNotEmpty())
                        presenter.seriesSelected(subSeries, true)
                }
            }
        } else
            setInitialSeriesWhenLoaded = true
        
        reportPendingSponsoredContentImpressions()
    }
    
    // endregion Events
    
    override fun onPause() {
        // Events sent while the fragment is paused are not received.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }
    
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }
    
    companion object {
        /**
         * Used both as the first-page size and as the batch size for load-more; SERIES_TOTAL caps
         * first page plus reserve at 100.
         */
        private const val SERIES_PER_PAGE = 20
        private const val SERIES_TOTAL = 100
    }
    
}
