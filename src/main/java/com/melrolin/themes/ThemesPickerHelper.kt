/*
 * Shows a ThemePickerView inside a DialogBuilder dialog and wires the view's close listener to
 * dismiss it, which works because the dialog is built before the lambda captures it.
 */
package com.melrolin.themes

import android.app.Activity
import android.app.Dialog
import dialogs.DialogFactory.DialogBuilder

object ThemesPickerHelper {
    @JvmStatic
    fun showThemePicker(activity: Activity) {
        val builder: DialogBuilder = DialogBuilder(activity)
        val view: ThemePickerView = ThemePickerView(activity)
        builder.setContent(view, false)
        val dialog: Dialog = builder.build()
        view.setCloseListener({ dialog.dismiss() })
        dialog.show()
    }
}
