/*
 * Abstract touch listener for a TextView that works out where each compound drawable sits inside
 * the view, widens that box by fuzz pixels on every side, and hands a touch that lands in it to
 * the subclass's onDrawableTouch as a new event in the drawable's own coordinates. Touches on a
 * view that is not a TextView, or outside every box, are logged or ignored and return false.
 */
package com.belvomex.android.utils

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * fuzz is the number of pixels added on each side of every drawable's hit box; the default of 0
 * uses the drawable's exact box.
 */
abstract class CompoundDrawableTouchListener(private val fuzz: Int = 0) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (view is TextView) {
            val drawables: Array<Drawable?>? = view.compoundDrawables
            val x = event.x.toInt()
            val y = event.y.toInt()
            // Slots are checked left, top, right, bottom, and the first box containing the point
            // wins, so where widened boxes overlap the earlier side takes the touch.
            for (i in DRAWABLE_INDEXES) {
                // Slots match the LEFT, TOP, RIGHT and BOTTOM constants; sides with no drawable
                // are null and skipped.
                if (drawables!![i] == null) continue
                val bounds = getRelativeBounds(i, drawables[i]!!, view)
                Log.i(TAG, "Bounds = [$bounds], event = [$event]")
                if (addFuzz(bounds).contains(x, y)) {
                    // Event coordinates translated into the drawable's own bounds
                    val boundedEvent = MotionEvent.obtain(
                        event.downTime, event.eventTime,
                        event.action, event.x - bounds.left, event.y - bounds.top,
                        event.metaState
                    )
                    // The subclass's result becomes onTouch's result, deciding whether the touch
                    // is consumed.
                    return onDrawableTouch(view, i, bounds, boundedEvent)
                }
            }
        } else {
            Log.e(TAG, "attached view is not instance of TextView")
        }
        return false
    }

    private fun addFuzz(rect: Rect): Rect {
        return Rect(
            rect.left - fuzz,
            rect.top - fuzz,
            rect.right + fuzz,
            rect.bottom + fuzz
        )
    }

    protected abstract fun onDrawableTouch(view: TextView, index: Int, bounds: Rect?, event: MotionEvent?): Boolean

    /**
     * A drawable's bounds give its size, and this places it centred along its side inside the
     * padding. Example: a 200×60 view with paddingRight 10 and a 24×24 right drawable gives left
     * 200−10−24 = 166 and top 30−12 = 18, so the box is 166..190 by 18..42.
     */
    private fun getRelativeBounds(index: Int, drawable: Drawable, view: View): Rect {
        val bounds = Rect(drawable.bounds)
        when (index) {
            LEFT -> bounds.offsetTo(
                view.paddingLeft,
                (view.height / 2 - bounds.height() / 2)
            )
            RIGHT -> bounds.offsetTo(
                view.width - view.paddingRight - bounds.width(),
                view.height / 2 - bounds.height() / 2
            )
            BOTTOM -> bounds.offsetTo(
                view.width / 2 - bounds.width() / 2,
                view.height - view.paddingBottom - bounds.height()
            )
            TOP -> bounds.offsetTo(view.width / 2 - bounds.width() / 2, view.paddingTop)
        }
        return bounds
    }

    companion object {
        private const val TAG = "CmpDrawableTouch"
        const val LEFT = 0
        const val TOP = 1
        const val RIGHT = 2
        const val BOTTOM = 3
        private val DRAWABLE_INDEXES = intArrayOf(
            LEFT,
            TOP,
            RIGHT,
            BOTTOM
        )
    }
}
