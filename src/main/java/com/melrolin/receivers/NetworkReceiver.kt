package com.melrolin.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.melrolin.utils.Events
import de.greenrobot.event.EventBus

/**
 * Registered by App for connectivity changes. Posts NetworkStateChanged at once and, when the
 * connection has had time to settle, NetworkStateChangedDelayed (one per burst of changes).
 */
class NetworkReceiver : BroadcastReceiver() {

    private val handler = Handler(Looper.getMainLooper())
    private val postDelayed = Runnable { EventBus.getDefault().post(Events.NetworkStateChangedDelayed()) }

    override fun onReceive(context: Context?, intent: Intent?) {
        EventBus.getDefault().post(Events.NetworkStateChanged())
        handler.removeCallbacks(postDelayed)
        handler.postDelayed(postDelayed, DELAY_MILLIS)
    }

    companion object {
        const val DELAY_MILLIS = 5000L
    }
}
