/*
 * Builds a full-size FrameLayout holding a scrim and a centred message TextView, and adds it on
 * top of rootView on construction. destroy removes the layer and cancels any pending hide.
 * setVisible shows or hides the scrim and setState decides whether it takes taps. showText shows a
 * message that a main-thread handler hides three seconds after the latest call.
 */
package unnamed

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.HeightUtil

/**
 * The layer above the home list: a dimming scrim shown while the overlay is open (a tap on it
 * closes the overlay), and a short text message that shows for a few seconds.
 */
class LauncherOverlay(private val mainViewModel: MainViewModel, private val rootView: ViewGroup) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The lambda reads textView only when it runs, which is after construction, so textView is set
     * by then.
     */
    private val hideText = Runnable { textView.visibility = View.GONE }

    private val scrim = View(rootView.context).apply {
        // Translucent black, so the list shows through.
        setBackgroundColor(0x99000000.toInt())
        visibility = View.GONE
        setOnClickListener { mainViewModel.overlayModel.close() }
    }

    private val textView = TextView(rootView.context).apply {
        // 16 times HeightUtil.scale, in pixels, on every side.
        val padding = (16 * HeightUtil.scale).toInt()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(0xCC000000.toInt())
        setTextColor(Color.WHITE)
        visibility = View.GONE
    }

    private val layer = FrameLayout(rootView.context).apply {
        addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the scrim, so the message is drawn above it.
        addView(textView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER))
    }

    init {
        rootView.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setVisible(visible: Boolean) {
        scrim.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Only an open overlay (state 1) takes taps on its scrim. */
    fun setState(state: Int?) {
        // When it is not clickable, the scrim does not consume touches, and they reach the views
        // below it.
        scrim.isClickable = state == 1
    }

    fun showText(text: CharSequence) {
        textView.text = text
        textView.visibility = View.VISIBLE
        // Drops the earlier hide, so each message stays a full 3000 ms.
        handler.removeCallbacks(hideText)
        handler.postDelayed(hideText, 3000)
    }

    fun destroy() {
        handler.removeCallbacks(hideText)
        rootView.removeView(layer)
    }
}
