/*
 * A text span that applies a given Typeface both when text is measured and when it is drawn. Any
 * bold or italic style that the paint's previous typeface had, but the new one lacks, is imitated
 * with fake bold or a skew.
 */
package com.melrolin.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String?, private val newType: Typeface) : TypefaceSpan(family) {
    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    private fun applyCustomTypeFace(paint: Paint, typeface: Typeface?) {
        val oldStyle = paint.typeface?.style ?: 0
        // Styles of the old typeface that the new one lacks are simulated
        val fakeStyle = typeface?.let {
            // For example, an old style of BOLD_ITALIC (3) and a new style of ITALIC (2) give 3
            // and not 2, which is 1 (BOLD), so only fake bold is added.
            oldStyle and it.style.inv()
        } ?: 0
        if ((fakeStyle and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }
        if ((fakeStyle and Typeface.ITALIC) != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
