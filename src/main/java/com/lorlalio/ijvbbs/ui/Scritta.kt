/*
 * The station switch's TextView: its label is centred and its start icon stays right beside the
 * label instead of at the view's edge, whatever the label's length.
 */
package com.lorlalio.ijvbbs.ui

import android.content.Context
import android.widget.TextView

class Scritta(ctx: Context) : TextView(ctx) {

    /** Lo spazio di base ai lati, quello dato da chi costruisce la vista. */
    private var bordo = -1

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val icona = compoundDrawablesRelative[0] ?: return
        if (bordo < 0) bordo = paddingLeft
        val gruppo = icona.intrinsicWidth + compoundDrawablePadding + paint.measureText(text.toString())
        val lato = maxOf(bordo, ((width - gruppo) / 2 - 1).toInt())
        if (lato != paddingLeft) setPadding(lato, paddingTop, lato, paddingBottom)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {
        super.onTextChanged(text, start, before, after)
        requestLayout()
    }
}
