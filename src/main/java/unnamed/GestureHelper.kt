/*
 * Wraps a gesture detector behind a switch that starts off, so touches only count as gestures
 * after setEnabled(true).
 */
package unnamed

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat

/**
 * Feeds touch events to a gesture listener while enabled; a disabled helper ignores them.
 */
class GestureHelper(activity: Activity, listener: GestureDetector.OnGestureListener) {
    private val detector = GestureDetectorCompat(activity, listener)
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * While disabled, the detector receives no event at all, and false is returned so the touch
     * isn't consumed.
     */
    fun onTouchEvent(event: MotionEvent): Boolean = enabled && detector.onTouchEvent(event)
}
