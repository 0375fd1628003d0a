/* Plain stand-in for the in-app message library's small message cell: a tap opens the message's expanded screen. */
package com.torverel.trumpet.ui.cell

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.ui.expanded.TrumpetExpandedScreenActivity
import tracking.ImpressionSource
import util.DisplayUtils

class MessageSmallCellView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class Size(val heightDp: Float) { MEDIUM(72f) }

    fun setSize(size: Size) {
        minimumHeight = DisplayUtils.dpToPx(context, size.heightDp)
    }

    fun bind(promo: Promo, @Suppress("UNUSED_PARAMETER") source: ImpressionSource) {
        setOnClickListener {
            context.startActivity(Intent(context, TrumpetExpandedScreenActivity::class.java)
                .setData(Uri.parse("trumpet://message/" + Uri.encode(promo.id))))
        }
    }
}
