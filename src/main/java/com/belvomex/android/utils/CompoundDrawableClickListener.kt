package com.belvomex.android.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.widget.TextView

/**
 * A touch that is lifted on a compound drawable is a click on it. The whole touch on the drawable
 * is consumed, so the text view does not also act on it.
 */
abstract class CompoundDrawableClickListener(fuzz: Int = 0) : CompoundDrawableTouchListener(fuzz) {
    override fun onDrawableTouch(view: TextView, index: Int, bounds: Rect?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            onDrawableClick(view, index)
        }
        event?.recycle()
        return true
    }

    abstract fun onDrawableClick(v: TextView, drawableIndex: Int)
}
