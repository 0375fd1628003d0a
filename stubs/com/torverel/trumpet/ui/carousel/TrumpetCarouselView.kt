/*
 * Plain stand-in for the in-app message library's carousel view: a title row (icon, title,
 * collapse/expand button) over a strip of messages, which stays empty as there is no promo server.
 */
package com.torverel.trumpet.ui.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrolin.R
import com.torverel.trumpet.ui.icon.TrumpetIconView
import com.torverel.trumpet.ui.list.TrumpetListView
import core.Trumpet
import util.AppExecutors

class TrumpetCarouselView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val titleContainer: View
    private val icon: TrumpetIconView
    private val title: TextView
    private val collapseExpandButton: ImageView
    private val carousel: RecyclerView
    private val adapter = TrumpetListView.PromoAdapter {}
    private var resumed = false

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.trumpet_carousel, this)
        titleContainer = ViewCompat.requireViewById(this, R.id.trumpet_carousel_title_container)
        icon = ViewCompat.requireViewById(this, R.id.trumpet_carousel_icon)
        title = ViewCompat.requireViewById(this, R.id.trumpet_carousel_title)
        collapseExpandButton = ViewCompat.requireViewById(this, R.id.trumpet_carousel_collapse_expand)
        carousel = ViewCompat.requireViewById(this, R.id.trumpet_carousel_recycler)
        carousel.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        carousel.adapter = adapter
        collapseExpandButton.setOnClickListener {
            carousel.visibility = if (carousel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /** Sets the placement. */
    fun setPlacement(placement: String) {
        icon.setPlacement(placement)
    }

    /** An obfuscated switch of the library whose effect isn't known here: no stand-in behaviour. */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun J(flag: Boolean) {
    }

    fun setNotificationBadgeEnabled(enabled: Boolean) {
        icon.notificationBadgeEnabled = enabled
    }

    fun setTitleContainerStyle(applyStyle: View.() -> Unit) = titleContainer.applyStyle()

    fun setIconStyle(applyStyle: TrumpetIconView.() -> Unit) = icon.applyStyle()

    fun setTitleStyle(applyStyle: TextView.() -> Unit) = title.applyStyle()

    fun setCollapseExpandButtonStyle(applyStyle: ImageView.() -> Unit) = collapseExpandButton.applyStyle()

    fun setCarouselStyle(applyStyle: RecyclerView.() -> Unit) = carousel.applyStyle()

    /** Loads the messages into the strip while on screen. */
    fun resume() {
        resumed = true
        val trumpet = Trumpet.getInstance(context)
        AppExecutors.instance.background().execute {
            val items = trumpet.loadMessages()
            AppExecutors.instance.main().execute {
                if (!resumed) return@execute
                adapter.promos = items
                trumpet.emit { if (items.isEmpty()) onCarouselEmptyState() else onCarouselDisplayed() }
            }
        }
    }

    fun pause() {
        resumed = false
    }
}
