/*
 * Marker base whose subclasses get the dialog theme variant in BaseActivity.
 */
package com.melrolin

abstract class DialogStyleActivity : BaseActivity()
