/*
 * Turns media next and previous key events into Playback calls, either fast-forward and rewind or
 * track skips, depending on the actAsFwdRew preference, which is read on each key press.
 */
package com.melrolin.media

import android.content.Context
import android.view.KeyEvent

import com.melrolin.media.playback.Playback
import com.melrolin.settings.PrefUtils

object MediaButtonProcessorHelper {
        @JvmStatic
        fun processKey(context: Context, playback: Playback?, event: KeyEvent?): Boolean {
            if (event == null) {
                return false
            }

            val keyCode = event.keyCode
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                if (PrefUtils.actAsFwdRew(context)) {
                    playback?.handleFastForward()
                } else {
                    playback?.handleSkipToNext()
                }
                // Returns true even when playback is null, so the key counts as handled though
                // nothing moved.
                return true
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                if (PrefUtils.actAsFwdRew(context)) {
                    playback?.handleRewind()
                } else {
                    playback?.handleSkipToPrevious()
                }
                return true
            } else {
                return false
            }
        }
}
