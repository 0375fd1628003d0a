package com.melrolin.utils

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import com.melrolin.R
import java.util.Hashtable

/**
 * Utility class to provide static access to some custom fonts available in the app.
 */
object Typefaces {
    private val sFontsCache = Hashtable<Int, Typeface?>()

    private fun getFont(context: Context, @FontRes fontResourceId: Int): Typeface? {
        // The lock makes the check-and-load atomic, so concurrent callers load each font at most
        // once.
        synchronized(sFontsCache) {
            if (!sFontsCache.containsKey(fontResourceId)) {
                try {
                    val font = ResourcesCompat.getFont(context, fontResourceId)
                    sFontsCache[fontResourceId] = font
                } catch (e: Exception) {
                    // A failed load is not cached, so the next call tries to load the font again.
                    return null
                }
            }

            return sFontsCache[fontResourceId]
        }
    }

    /**
     * Returns a Roboto Bold typeface instance.
     */
    @JvmStatic
    fun getRobotoBold(context: Context): Typeface? {
        return getFont(context, R.font.roboto_bold)
    }
}
