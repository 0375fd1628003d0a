/*
 * Plain stand-in for the in-app message library's newsfeed screen: a full-screen dialog with the
 * message list for the placement it was opened from (empty: no promo server here).
 */
package com.torverel.trumpet.ui.newsfeed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import com.melrolin.R
import com.torverel.trumpet.ui.list.TrumpetListView
import core.Trumpet

class TrumpetNewsfeedFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.trumpet_newsfeed, container, false)
        val placement = requireActivity().intent.getStringExtra(Trumpet.EXTRA_PLACEMENT) ?: ""
        ViewCompat.requireViewById<TrumpetListView>(view, R.id.trumpet_newsfeed_list).setPlacement(placement)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        Trumpet.getInstance(requireContext()).emit { onNewsfeedDismissed() }
    }

    companion object {
        fun newInstance() = TrumpetNewsfeedFragment()
    }
}
