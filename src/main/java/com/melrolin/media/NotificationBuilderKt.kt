package com.melrolin.media

/**
 * A new id means a new channel; the old one keeps its settings.
 */
const val NOW_PLAYING_CHANNEL: String =
  "com.melrolin.playing.debug"

/**
 * Posting again under one id replaces the earlier notification.
 */
const val NOTIFICATION_ID = 42
