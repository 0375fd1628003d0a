/* Plain stand-in for the in-app message library's description of the host app. */
package com.torverel.trumpet.model

class App(
    val name: String,
    val packageName: String,
    var hasAdsDisabled: Boolean,
    val country: String,
    val language: String
)
