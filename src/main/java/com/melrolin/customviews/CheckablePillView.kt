/*
 * Shows a single title in a LinearLayout and implements Checkable by copying the checked flag into
 * the view's selected state, so any drawable or colour keyed on the selected state gives the
 * checked look. Each change of selection also swaps the content description between the select and
 * unselect action strings. Callers set the label through text and drive the state with setChecked
 * or toggle.
 */
package com.melrolin.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Checkable
import android.widget.LinearLayout
import com.melrolin.R
import com.melrolin.databinding.CheckablePillViewBinding

/**
 * This view shows a text that acts like a checkable element. If checked it has another look than
 * when not checked.
 */
class CheckablePillView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr), Checkable {

    private var isChecked = false

    private val binding = CheckablePillViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Property initialisers and this block run in declaration order, so the binding exists
        // here; assigning isSelected goes through the setSelected override and sets the initial
        // content description.
        isSelected = isChecked
    }

    var text: String? = null
        set(value) {
            field = value
            binding.title.text = value
        }

    override fun isChecked(): Boolean {
        return isChecked
    }

    override fun setChecked(checked: Boolean) {
        // Only a real change touches the selected state, while toggle always flips and reapplies
        // it.
        if (isChecked != checked) {
            isChecked = checked
            isSelected = checked
        }
    }

    override fun toggle() {
        isChecked = !isChecked
        isSelected = isChecked
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setContentDescription(context.resources.getString(
            if (selected) R.string.action_unselect else R.string.action_select))
    }
}
