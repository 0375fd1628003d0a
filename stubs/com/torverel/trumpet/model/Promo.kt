/* Plain stand-in for the in-app message library's message (promo). */
package com.torverel.trumpet.model

class Promo(val id: String, val templateId: Int)
