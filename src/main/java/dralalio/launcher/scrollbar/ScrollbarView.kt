/*
 * A FrameLayout whose isLocked flag, set by outside code, decides whether touches reach its
 * children.
 */
package dralalio.launcher.scrollbar

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The frame holding the home list. While locked it takes every touch, so the list can neither
 * scroll nor be tapped.
 */
class ScrollbarView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var isLocked = false

    /**
     * Intercepting mid-gesture sends the children a cancel, and onTouchEvent then consumes the
     * rest.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isLocked || super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = isLocked || super.onTouchEvent(event)
}
