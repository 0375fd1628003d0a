/* Plain stand-in for the in-app message library's message templates. */
package com.torverel.trumpet.model

object Template {
    const val TEMPLATE_1 = 1
    const val TEMPLATE_2 = 2
}
