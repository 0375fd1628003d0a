/*
 * Shows a dialog that lists featured series and subscribes the user to the ones marked as
 * subscribed. After the view is created, afterViews measures one sample row, works out how many
 * rows fit, wires the buttons and observes the view model, which supplies the series list. Each
 * loaded list hides the progress indicator and installs a fresh adapter, and Continue sends the
 * adapter's subscribed entries to the view model. The binding is valid only between onCreateView
 * and onDestroyView.
 */
package com.melrolin.sponsored

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.melrolin.R
import com.melrolin.databinding.DialogFeaturedPodcastsBinding
import com.melrolin.models.playerfm.Series
import com.melrolin.utils.ImageUtils
import com.melrolin.utils.UiUtils
import kotlin.math.ceil

class FeaturedPodcastsDialogFragment : DialogFragment() {

    private var _binding: DialogFeaturedPodcastsBinding? = null
    private val binding get() = _binding!!
    /**
     * Natural height of one row in pixels, set before the layout listener divides by it.
     */
    private var seriesItemHeight = 0
    /**
     * A value of -1 means not yet computed, so the next calculation waits for a layout pass; the
     * field outlives the view, so a rebuilt view reuses it.
     */
    private var listSeriesItemFirstInvisiblePosition = -1
    private var adapter: FeaturedPodcastsAdapter? = null

    private val viewModel: FeaturedPodcastsDialogViewModel by viewModels()

    private fun afterViews() {
        val context = requireContext()
        val seriesItemView = FeaturedPodcastsSeriesItem(context)
        // Zero specs are UNSPECIFIED with no size, so the row reports its natural height.
        seriesItemView.measure(0, 0)
        seriesItemHeight = seriesItemView.measuredHeight
        // This must follow the height assignment, because the listener divides by
        // seriesItemHeight.
        calculateFirstInvisibleSeriesItemPosition()
        binding.buttonContinue.setOnClickListener { continueClicked() }
        binding.buttonSkip.setOnClickListener { dismiss() }
        viewModel.series.observe(viewLifecycleOwner) { series -> seriesLoaded(series) }
    }

    // Finds the index of the first item of the series list that doesn't fit
    // into the visible area and passes it on to the view model.
    private fun calculateFirstInvisibleSeriesItemPosition() {
        if (listSeriesItemFirstInvisiblePosition != -1) {
            viewModel.seriesListFirstInvisiblePosition = listSeriesItemFirstInvisiblePosition
        } else {
            binding.suggestionsListSeries.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself, so the count is computed on the first
                        // layout only.
                        binding.suggestionsListSeries.viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )
                        val paddedHeight =
                            binding.suggestionsListSeries.height - binding.suggestionsListSeries.paddingTop
                        listSeriesItemFirstInvisiblePosition =
                            ceil(paddedHeight.toFloat() / seriesItemHeight).toInt()
                        viewModel.seriesListFirstInvisiblePosition = listSeriesItemFirstInvisiblePosition
                    }
                })
        }
    }

    private fun continueClicked() {
        // If no list has loaded yet, the adapter is null, nothing is subscribed and the dialog
        // still closes.
        adapter?.let {
            val selectedSeries = it.series?.filter { series -> series.isSubscribed }
            viewModel.subscribeToSeries(selectedSeries)
        }

        dismiss()
    }

    private fun seriesLoaded(series: List<Series>) {
        binding.loadingProgress.visibility = View.GONE
        // Each emission replaces the previous adapter and list.
        adapter = FeaturedPodcastsAdapter(series)
        binding.suggestionsListSeries.adapter = adapter
    }

    private fun setSize() {
        val display = Point()
        // The display point stays 0 by 0 when the fragment has no activity.
        activity?.windowManager?.defaultDisplay?.getSize(display)
        val width = resources.getDimensionPixelSize(R.dimen.featured_podcasts_popup_width)
        val height = resources.getDimensionPixelSize(R.dimen.featured_podcasts_popup_height)
        // Each side is the dimension resource capped by a share of the screen; for example, a
        // width of 600 on a 540 px screen gives min(600, 513) = 513.
        dialog?.window?.setLayout(
            minOf(width, (0.95 * display.x).toInt()),
            minOf(height, (0.85 * display.y).toInt())
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setSize()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog's content is set.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogFeaturedPodcastsBinding.inflate(inflater, container, false)
        // Replaces the window background with a rounded rectangle tinted with the theme's
        // secondary background colour.
        dialog?.window?.setBackgroundDrawable(
            ImageUtils.getColoredDrawable(
                context,
                R.drawable.rounded_rectangle_12dp,
                UiUtils.attributeToColor(context, R.attr.themedBackgroundSecondaryColor)
            )
        )
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views; binding throws if it is used after this point.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Resizing here and on configuration change keeps the dialog fitted after rotation.
        setSize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        afterViews()
    }
}
