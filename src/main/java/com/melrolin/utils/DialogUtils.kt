/*
 * Shows a DialogFragment through the activity's support fragment manager, but silently skips it
 * when the activity is a BaseActivity whose isPaused is true.
 */
package com.melrolin.utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.melrolin.BaseActivity

object DialogUtils {
    @JvmStatic
    fun showDialog(dialogFragment: DialogFragment, tag: String?, activity: FragmentActivity) {
        if (activity is BaseActivity && activity.isPaused) {
            return
        }
        dialogFragment.show(activity.supportFragmentManager, tag)
    }
}
