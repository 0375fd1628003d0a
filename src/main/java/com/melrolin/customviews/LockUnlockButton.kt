/*
 * An image view that acts as a lock toggle, where checked means locked and the icon shows the
 * current state. It gets a borderless ripple background from the theme at creation. A click first
 * flips the state when auto toggling is on, and every state change goes through setChecked, which
 * redraws the icon only on a real change.
 */
package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView
import com.melrolin.R

class LockUnlockButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), Checkable {

    private var mIsLocked: Boolean = false

    init {
        init(context)
    }

    private fun init(context: Context) {

        val value = TypedValue()
        // Resolving the theme attribute gives a resource id, which is then used as the background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
        setBackgroundResource(value.resourceId)

        // mIsLocked is already false here, so a new button starts with the open lock icon.
        invalidateIcon()
    }

    private fun invalidateIcon() {
        val lockIconRes = if (isChecked) R.drawable.ic_lock_24dp else R.drawable.ic_lock_open_24dp
        setImageResource(lockIconRes)
    }

    override fun isChecked(): Boolean {
        return mIsLocked
    }

    override fun performClick(): Boolean {
        if (isAutoToggleEnabled) {
            // Toggling before super.performClick means click listeners already see the new lock
            // state.
            toggle()
        }
        return super.performClick()
    }

    override fun setChecked(locked: Boolean) {
        if (mIsLocked != locked) {
            mIsLocked = locked
            invalidateIcon()
        }
    }

    override fun toggle() {
        // Goes through setChecked so the icon refresh and the no-change check stay in one place.
        isChecked = !mIsLocked
    }

    /**
     * Whether or not the button should toggle its state after it's clicked.
     *
     */
    var isAutoToggleEnabled = true

}
