/*
 * Keeps the overlay's state and its visibility as two LiveData that setState always updates
 * together, plus a tablet check that reads the current configuration on each call.
 */
package dralalio.launcher.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The overlay above the home list (LauncherOverlay). State 0 is closed, 1 is open; it is visible
 * exactly while open.
 */
class OverlayModel(private val mainViewModel: MainViewModel) {
    @JvmField val displaySize = DisplaySize()

    private val overlayVisible = MutableLiveData(false)
    private val overlayState = MutableLiveData(0)

    val state: Int
        get() = overlayState.value ?: 0

    fun overlayVisible(): LiveData<Boolean> = overlayVisible

    fun overlayState(): LiveData<Int> = overlayState

    fun open() = setState(1)

    fun close() = setState(0)

    private fun setState(state: Int) {
        // Both are set with value, which must run on the main thread; visibility is derived from
        // state, so the two never disagree.
        overlayState.value = state
        overlayVisible.value = state != 0
    }

    inner class DisplaySize {
        /** Tablets have a smallest width of at least 600 dp, whatever the orientation. */
        val isTablet: Boolean
            get() = mainViewModel.context.resources.configuration.smallestScreenWidthDp >= 600
    }
}
