package com.melrolin

private const val TAG = "RefreshIntentService"
/**
 * Extra key, not an intent action; when absent the service refreshes everything.
 */
const val ACTION_REFRESH_ONLY_REQUIRED = "ACTION_REFRESH_ONLY_REQUIRED"
