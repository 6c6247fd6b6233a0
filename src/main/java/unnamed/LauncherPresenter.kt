/*
 * Registers a BroadcastReceiver for the time tick and for time and time zone changes, between init
 * and destroy. Each broadcast reaches the tick listeners as onTick with the current time, but only
 * while started. onStart marks the screen started, ticks at once and sends the current screen type
 * to Kustom. onStop clears started and tells every listener to stop. Back and home go through
 * mainViewModel.homeController and fall back to scrolling the search list to its top.
 */
package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.KustomVariableSender

/**
 * Drives the home screen over its life: back and home return to the home state (1) through
 * homeController, and while the home screen is started its tick listeners hear the system's
 * minute tick (and any change of the time or time zone).
 */
class LauncherPresenter(private val mainViewModel: MainViewModel) {

    interface TickListener {
        fun onTick(timestamp: Long)
        fun onStop()
    }

    private val tickListeners = ArrayList<TickListener>()
    /**
     * Guards against a second register and against unregistering a receiver that is not
     * registered, which throws IllegalArgumentException.
     */
    private var registered = false
    private var started = false

    private val timeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (started) tick()
        }
    }

    fun addListener(listener: TickListener) {
        tickListeners.add(listener)
    }

    fun init() {
        if (registered) return
        registered = true
        mainViewModel.context.registerReceiver(timeReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        })
    }

    fun destroy() {
        if (!registered) return
        registered = false
        mainViewModel.context.unregisterReceiver(timeReceiver)
    }

    /** Starting ticks at once, so what is shown is brought up to date, and tells Kustom the screen. */
    fun onStart(activity: Activity) {
        started = true
        tick()
        KustomVariableSender.sendScreenVariable(activity, mainViewModel.screenManager.currentScreen?.type)
    }

    fun onStop() {
        started = false
        // Iterates over a copy, so a listener added during a callback causes no
        // ConcurrentModificationException.
        for (listener in ArrayList(tickListeners)) listener.onStop()
    }

    fun onBackPressed() = navigateBack(true)

    /**
     * Goes back one screen (homeController's back stack). Already at home, [toTop] scrolls the
     * list back to its top.
     */
    fun navigateBack(toTop: Boolean) {
        // A false result from navigateBack means there was nothing to go back to; only then, and
        // only with toTop, does the list scroll up.
        if (!mainViewModel.homeController.navigateBack() && toTop) mainViewModel.searchState.scrollToTop()
    }

    /**
     * Home returns straight to the home state. Pressed while home was already in front and shown,
     * it scrolls the list back to its top.
     */
    fun onHomePressed(activity: Activity, inFront: Boolean) {
        val homeController = mainViewModel.homeController
        // Any state other than home (1) is closed, whatever inFront is.
        if (homeController.state != 1) {
            homeController.close()
        } else if (inFront) {
            mainViewModel.searchState.scrollToTop()
        }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // Iterates over a copy, for the same reason as onStop; all listeners get the same
        // timestamp.
        for (listener in ArrayList(tickListeners)) listener.onTick(now)
    }
}
