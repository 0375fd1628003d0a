/*
 * Shows Trumpet promos as a vertical list and reports each promo's impression once. setPlacement
 * starts the load: messages are fetched on the background executor and handed to the adapter on
 * the main executor, and an empty result emits onNewsfeedEmptyState. The adapter calls
 * onPromoImpression whenever a bound cell is attached to the window. The view then dedupes by
 * promo id before tracking the impression with its list position and placement. The adapter is
 * created in onFinishInflate, so a load that finishes before inflation has nowhere to put its
 * items.
 */
package com.torverel.trumpet.ui.list

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.model.Template
import com.torverel.trumpet.ui.cell.MessageSmallCellView
import core.Trumpet
import databinding.PromoCellBinding
import databinding.TrumpetListBinding
import tracking.ImpressionSource
import util.AppExecutors
import util.layoutInflater
import kotlin.math.roundToInt

/**
 * A View for displaying a Trumpet Newsfeed list in the app.
 */
class TrumpetListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var binding: TrumpetListBinding? = null
    private var adapter: PromoAdapter? = null
    /**
     * Entries are only ever set to true and never cleared, so each promo id is tracked at most
     * once for the life of this view, even across reloads.
     */
    private val seenPromos: MutableMap<String, Boolean> = mutableMapOf()

    private var placement = ""

    /**
     * Returns the position as a rounded percentage of the list length. With four promos, the third
     * (index 2) gives 50 and the first gives 0.
     */
    private fun calculateImpressionPercent(promo: Promo): Int {
        val items = adapter?.promos ?: return 0
        val index = items.indexOf(promo)
        val num = index.toDouble() / items.size.toDouble()
        return (num * 100.0).roundToInt()
    }

    private fun onPromoImpression(promo: Promo) {
        if (true == seenPromos[promo.id]) {
            return
        }
        seenPromos[promo.id] = true

        val impressionTracker = Trumpet.getInstance(context).impressionTracker
        impressionTracker.trackImpression(promo, calculateImpressionPercent(promo))
        impressionTracker.track(promo, ImpressionSource.NEWSFEED, placement)
    }

    /**
     * The items are assigned to the adapter on the main executor before the empty-state event is
     * emitted.
     */
    private fun loadMessagesAsync() {
        AppExecutors.instance.background().execute {
            val items = Trumpet.getInstance(context).loadMessages()
            AppExecutors.instance.main().execute {
                adapter?.promos = items
                if (items.isEmpty()) {
                    Trumpet.getInstance(context).emit { onNewsfeedEmptyState() }
                }
            }
        }
    }

    private fun setupRecyclerView() {
        binding?.recycler?.layoutManager = LinearLayoutManager(context)
        adapter = PromoAdapter(::onPromoImpression)
        binding?.recycler?.adapter = adapter
    }

    fun setPlacement(placement: String) {
        this.placement = placement
        loadMessagesAsync()
        // This event is emitted at once, before the asynchronous load completes.
        Trumpet.getInstance(context).emit { onNewsfeedDisplayed() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        binding = TrumpetListBinding.inflate(LayoutInflater.from(context), this)
        setupRecyclerView()
    }

    abstract class PromoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class CellViewHolder(private val binding: PromoCellBinding) : PromoViewHolder(binding.root) {
        /**
         * Kept so the attach callback knows which promo this cell shows; it is null until the cell
         * is first bound.
         */
        var promo: Promo? = null
            private set

        fun bindPromo(promo: Promo) {
            this.promo = promo
            binding.cell.bind(promo, ImpressionSource.NEWSFEED)
        }
    }

    class PromoAdapter(private val onImpression: (Promo) -> Unit) : RecyclerView.Adapter<PromoViewHolder>() {

        var promos = listOf<Promo>()
            set(value) {
                field = value
                // The new list replaces the old one whole.
                notifyDataSetChanged()
            }

        override fun getItemCount() = promos.size
        /**
         * Only the two supported templates map to a view type. Any other templateId throws while
         * the list is being laid out.
         */
        override fun getItemViewType(position: Int): Int {
            val promo = promos[position]
            return when (promo.templateId) {
                Template.TEMPLATE_1, Template.TEMPLATE_2 -> VIEW_TYPE_CELL
                else -> throw IllegalStateException("Invalid template ${promo.templateId}")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromoViewHolder {
            return when (viewType) {
                VIEW_TYPE_CELL -> {
                    val binding = PromoCellBinding.inflate(parent.layoutInflater, parent, false).apply {
                        // Every cell in this list uses the medium size.
                        cell.setSize(MessageSmallCellView.Size.MEDIUM)
                    }
                    CellViewHolder(binding)
                }
                else -> throw IllegalArgumentException("Unknown viewType $viewType")
            }
        }

        override fun onBindViewHolder(holder: PromoViewHolder, position: Int) {
            when (holder) {
                is CellViewHolder -> holder.bindPromo(promos[position])
            }
        }

        /**
         * Runs each time a cell scrolls back into view, which is why onPromoImpression dedupes. A
         * holder that has not been bound reports nothing.
         */
        override fun onViewAttachedToWindow(holder: PromoViewHolder) {
            when (holder) {
                is CellViewHolder -> onImpression(holder.promo ?: return)
            }
        }

        companion object {
            // Both supported templates are shown with the same cell
            private const val VIEW_TYPE_CELL = 0
        }
    }
}
