/*
 * Draws a rounded thumb against the right edge, moving its top over the height left below the
 * thumb in proportion to scrollFraction. A down on the thumb starts a drag. Each move then sets
 * the fraction from the finger and passes it to dragListener, and up or cancel ends the drag.
 */
package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import dralalio.launcher.util.HeightUtil
import dralalio.launcher.util.MathUtils

/**
 * The scrollbar thumb beside the home list. It spans the list's height and draws the thumb at
 * [scrollFraction] of the way down. Dragging the thumb reports the fraction under the finger to
 * [dragListener]; touches away from the thumb go on to the views below.
 */
class ScrollbarHandle(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * At a HeightUtil.scale of 2 the thumb is 96 tall and 8 wide.
     */
    private val thumbHeight = 48 * HeightUtil.scale
    private val thumbWidth = 4 * HeightUtil.scale
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99FFFFFF.toInt() }
    private val thumb = RectF()

    /** Called with the new fraction (0 at the top, 1 at the bottom) while the thumb is dragged. */
    var dragListener: ((Float) -> Unit)? = null

    var isDragging = false
        private set

    var scrollFraction = 0f
        set(value) {
            field = MathUtils.clamp(0f, 1f, value)
            invalidate()
        }

    /**
     * Height 1000, thumb 96 and fraction 0.5 put the top at 452; a view shorter than the thumb
     * keeps it at 0.
     */
    private fun thumbTop() = scrollFraction * (height - thumbHeight).coerceAtLeast(0f)

    override fun onDraw(canvas: Canvas) {
        val top = thumbTop()
        thumb.set(width - thumbWidth, top, width.toFloat(), top + thumbHeight)
        canvas.drawRoundRect(thumb, thumbWidth / 2, thumbWidth / 2, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val top = thumbTop()
                // Returning false for a down outside the thumb, or while disabled, makes the
                // system send the rest of that gesture elsewhere.
                if (!isEnabled || event.y < top || event.y > top + thumbHeight) return false
                isDragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> if (isDragging) {
                val range = height - thumbHeight
                if (range > 0) {
                    // Centres the thumb on the finger: y 500 gives (500 − 48) / 904 = 0.5. The
                    // setter clamps first, so the listener gets the clamped value.
                    scrollFraction = (event.y - thumbHeight / 2) / range
                    dragListener?.invoke(scrollFraction)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isDragging) {
                isDragging = false
                return true
            }
        }
        return false
    }
}
