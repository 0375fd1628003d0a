/*
 * Runs a refresh on the IntentService worker thread, passing an optional boolean extra to
 * RefreshWorker's sideLoad.
 */
package com.melrolin

import android.app.IntentService
import android.content.Intent

private const val TAG = "RefreshIntentService"
const val ACTION_REFRESH_ONLY_REQUIRED = "ACTION_REFRESH_ONLY_REQUIRED"

class RefreshIntentService : IntentService("RefreshIntentService") {
  override fun onHandleIntent(intent: Intent?) {
    // A null intent or a missing extra both yield false.
    val refreshOnlyRequired = intent?.getBooleanExtra(
      ACTION_REFRESH_ONLY_REQUIRED, false
    ) ?: false
    RefreshWorker.DoWork(applicationContext).sideLoad(refreshOnlyRequired)
  }
}
