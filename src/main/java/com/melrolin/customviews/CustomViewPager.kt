/*
 * A ViewPager that can limit paging to one horizontal direction or block it entirely. Both touch
 * interception and touch handling ask isSwipeAllowed first, and a rejected event is not passed to
 * ViewPager. The helper stores the x of each ACTION_DOWN in initialXValue and compares every later
 * ACTION_MOVE against it, so it depends on seeing the down event first.
 */
package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager
/**
 * Creates a new view pager.
 *
 * @param context Context needed for super()
 * @param attrs Attributes from xml layout
 */
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    enum class SwipeDirection {
        ALL,
        LEFT,
        RIGHT,
        NONE
    }

    /**
     * Allowed swipe direction on this view pager.
     */
    var allowedSwipeDirection = SwipeDirection.ALL

    private var initialXValue = 0f

    private fun isSwipeAllowed(event: MotionEvent): Boolean {

        if (allowedSwipeDirection == SwipeDirection.ALL) {
            return true
        }

        if (allowedSwipeDirection == SwipeDirection.NONE) {
            //disable any swipe
            return false
        }

        // The down event always passes so ViewPager sees the gesture start and the reference x is
        // reset.
        if (event.action == MotionEvent.ACTION_DOWN) {
            initialXValue = event.x
            return true
        }

        if (event.action == MotionEvent.ACTION_MOVE) {
            try {
                // Example: down at x=100 and a move to x=140 gives diffX=40, which is blocked
                // under RIGHT; a move to x=60 gives -40, blocked under LEFT.
                val diffX = event.x - initialXValue
                if (diffX > 0 && allowedSwipeDirection == SwipeDirection.RIGHT) {
                    return false
                } else if (diffX < 0 && allowedSwipeDirection == SwipeDirection.LEFT) {
                    return false
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // Up, cancel and any other action pass through unchanged.
        return true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeAllowed(event)) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeAllowed(event)) {
            super.onTouchEvent(event)
        } else false
    }

}
