/*
 * Plain stand-in for the in-app message library's expanded message screen. The core holds no
 * messages (no promo server), so the message asked for is not found and the screen closes itself.
 */
package com.torverel.trumpet.ui.expanded

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import core.Trumpet

internal class ExpandedScreenFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val messageId = requireArguments().getString(ARG_MESSAGE_ID)
        if (Trumpet.getInstance(requireContext()).loadMessages().none { it.id == messageId }) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    companion object {
        private const val ARG_MESSAGE_ID = "message_id"

        fun newInstance(messageId: String) = ExpandedScreenFragment().apply {
            arguments = bundleOf(ARG_MESSAGE_ID to messageId)
        }
    }
}
