/*
 * Subclasses AndroidX FileProvider and builds its authority string from the running app's package
 * name.
 */
package io.torverel.commons.android

import android.content.Context
import androidx.core.content.FileProvider

class MM_FileProvider : FileProvider() {
    companion object {
        fun getAuthority(context: Context): String {
            // Prefixing the package name gives each installed app that uses this class its own
            // authority.
            return context.packageName + ".io.torverel.commons.android.library.fileprovider"
        }
    }
}
