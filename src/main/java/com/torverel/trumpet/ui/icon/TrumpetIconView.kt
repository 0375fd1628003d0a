/*
 * Shows a clickable icon with a notification dot that follows the shared Trumpet instance. Tapping
 * the icon opens the newsfeed for the current placement, then resets Trumpet and checks the dot
 * again. The dot is visible only when notificationBadgeEnabled is true and Trumpet reports unseen
 * notifications, and every change to either input goes through scheduleVisibilityUpdate. The view
 * listens to Trumpet only while attached to a window. Binding exists only after onFinishInflate,
 * so styling calls made before then have no effect.
 */
package com.torverel.trumpet.ui.icon

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentActivity
import core.Trumpet
import databinding.TrumpetIconBinding
import util.AppExecutors
import util.getActivity

/**
 * A View for displaying a Trumpet Newsfeed icon in the app.
 */
class TrumpetIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Trumpet.TrumpetListener {

    /**
     * Null until onFinishInflate; every setter reaches the child views through it, so calls made
     * before inflation are silently dropped.
     */
    private var binding: TrumpetIconBinding? = null

    /** Whether the notification dot may be shown. */
    var notificationBadgeEnabled: Boolean = false
        set(value) {
            field = value
            scheduleVisibilityUpdate()
        }

    private var placement = ""

    override fun onFinishInflate() {
        super.onFinishInflate()
        binding = TrumpetIconBinding.inflate(LayoutInflater.from(context), this)

        // Use ?selectableItemBackground as background
        val value = TypedValue()
        // Resolving with resolveRefs set to true yields the final drawable resource id that
        // setBackgroundResource needs.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        binding?.root?.setBackgroundResource(value.resourceId)
        binding?.root?.setOnClickListener {
            val trumpet = Trumpet.getInstance(context)
            // If the context does not lead to a FragmentActivity, the tap does nothing, and no
            // reset happens either.
            val activity = context.getActivity() as? FragmentActivity ?: return@setOnClickListener
            trumpet.showNewsfeed(activity, placement)
            resetAndRefresh()
        }
    }

    fun setPlacement(placement: String) {
        this.placement = placement
        scheduleVisibilityUpdate()
    }

    fun resetAndRefresh() {
        Trumpet.getInstance(context).reset()
        scheduleVisibilityUpdate()
    }

    fun scheduleVisibilityUpdate() {
        // The check runs inside a task posted to the main executor. It reads the flag and the
        // Trumpet state when the task runs, not when the update was requested. For example, with
        // the flag false the dot is GONE whatever Trumpet reports; with the flag true and unseen
        // notifications, the dot is VISIBLE.
        AppExecutors.instance.main().execute {
            // Updates the visibility for the notification dot.
            binding?.dot?.let { dot ->
                val isVisible = notificationBadgeEnabled &&
                        Trumpet.getInstance(context).hasUnseenNotifications()
                dot.visibility = if (isVisible) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This is paired with the removal in onDetachedFromWindow. The dot is refreshed here
        // because events that arrived while the view was detached were never received.
        Trumpet.getInstance(context).addListener(this)
        scheduleVisibilityUpdate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Trumpet.getInstance(context).removeListener(this)
    }

    override fun onNewsfeedDisplayed() {
        scheduleVisibilityUpdate()
    }

    /**
     * This callback and the other no-op callbacks below leave the dot as it is.
     */
    override fun onNewsfeedDismissed() {
        // Nothing to do
    }

    override fun onExpandedScreenDisplayed() {
        // Nothing to do
    }

    override fun onExpandedScreenDismissed() {
        // Nothing to do
    }

    override fun onCarouselEmptyState() {
        // Nothing to do
    }

    override fun onNewsfeedEmptyState() {
        // Nothing to do
    }

    override fun onPromosLoaded() {
        scheduleVisibilityUpdate()
    }

    override fun onPromosFailedToLoad() {
        // Nothing to do
    }

    override fun onNotificationBadgeDisplayed() {
        scheduleVisibilityUpdate()
    }

    override fun onNotificationBadgeDismissed() {
        scheduleVisibilityUpdate()
    }

    override fun onCarouselDisplayed() {
        // Nothing to do
    }

    // --------------------------------------------------
    // Icon
    // --------------------------------------------------

    fun setIconColor(@ColorInt color: Int) {
        binding?.icon?.setColorFilter(color)
    }

    fun setIconDrawable(drawable: Drawable) {
        binding?.icon?.setImageDrawable(drawable)
    }

    fun setIconDrawableResource(@DrawableRes resId: Int) {
        binding?.icon?.setImageResource(resId)
    }

    fun setIconStyle(applyStyle: ImageView.() -> Unit) {
        binding?.icon?.let { applyStyle(it) }
    }

    // --------------------------------------------------
    // Notification Dot
    // --------------------------------------------------

    fun setNotificationDotColor(@ColorInt color: Int) {
        // mutate keeps the color change from reaching other drawables that share this background's
        // state. A missing background, or any other drawable type, leaves the dot unchanged.
        val background = binding?.dot?.background?.mutate() ?: return
        when (background) {
            is ShapeDrawable -> background.paint.color = color
            is GradientDrawable -> background.setColor(color)
            is ColorDrawable -> background.color = color
            else -> return
        }
    }

    /**
     * After this, setNotificationDotColor only works if the new drawable is a ShapeDrawable,
     * GradientDrawable or ColorDrawable.
     */
    fun setNotificationDotDrawable(drawable: Drawable) {
        binding?.dot?.background = drawable
    }

    fun setNotificationDotStyle(applyStyle: View.() -> Unit) {
        binding?.dot?.let { applyStyle(it) }
    }
}
