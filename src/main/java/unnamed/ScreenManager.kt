/*
 * Owns the single shown screen and the calls around a switch: stop and detach the old one, then
 * register, build, attach and start the new one, tell homeController, and publish it. Rows reach
 * the list two ways. cacheItems posts a whole copied list to appsModel.apps, and notifyItemChanged
 * patches one row of that copy and tells the adapter directly. Row positions used by
 * notifyItemChanged and refreshClock therefore refer to the last posted copy.
 */
package unnamed

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ContentAdapter
import dralalio.launcher.util.KustomVariableSender
import java.lang.ref.WeakReference

/**
 * Shows one screen at a time (mainViewModel.screenManager). The shown screen's rows are posted to
 * appsModel.apps, which the home list shows; a screen that is not shown may change its rows without
 * the list hearing of it, and is rebuilt when shown again.
 */
class ScreenManager(private val mainViewModel: MainViewModel) {

    /** The screen on display, or null before the first one is shown. */
    var currentScreen: ScreenType? = null
        private set

    /** The screen of the action started with [runAction], while it is shown. */
    var actionScreen: ScreenType? = null
        private set

    /**
     * Emitted after a real switch, a background rebuild or a title change; ResourceState
     * recomputes the chrome from it.
     */
    private val screenData = MutableLiveData<ScreenType>()

    /** The shown screen, again each time it or its title changed. */
    val screen: LiveData<ScreenType>
        get() = screenData

    /** The rows last posted, as the list holds them. */
    private var published: MutableList<HeaderItem> = ArrayList(0)

    /**
     * Weak, so a list that is gone does not stay reachable from here. Once its adapter is
     * collected, row patches are skipped.
     */
    private var adapterRef: WeakReference<ContentAdapter>? = null

    /** The adapter of the home list, which hears row changes ([notifyItemChanged]). */
    fun attachAdapter(adapter: ContentAdapter) {
        adapterRef = WeakReference(adapter)
    }

    private val adapter: ContentAdapter?
        get() = adapterRef?.get()

    fun isActive(screen: ScreenType) = currentScreen === screen

    /** Shows a new screen of the type (ScreenType.createScreen). */
    fun showScreen(type: Int) = showScreen(ScreenType.createScreen(mainViewModel, type))

    /**
     * Shows the screen: the one shown before is stopped and detached, this one builds its rows,
     * attaches (which posts them and puts it on the back stack) and starts. Showing the shown
     * screen again rebuilds it.
     */
    fun showScreen(screen: ScreenType) {
        val old = currentScreen
        if (old === screen) {
            rebuild(screen)
            return
        }
        if (old != null) {
            old.onStop()
            old.onDetach()
            mainViewModel.screenListeners.unregister(old)
            if (old === actionScreen) actionScreen = null
        }
        if (screen.listensForItems) mainViewModel.itemListeners.add(screen)
        // Set before building, so isActive is already true for onItemsRebuilt or notifyItemChanged
        // calls made while the screen binds or attaches.
        currentScreen = screen
        // Cleared before bindItems, so a change marked while building leaves the screen dirty
        // again.
        screen.clearDirty()
        screen.bindItems()
        screen.onAttach()
        screen.onStart()
        mainViewModel.homeController.onScreenShown(screen)
        // Leaving the old state may have shown another screen meanwhile (the search view going back).
        if (currentScreen !== screen) return
        // Emitted only for the screen that is still current after homeController.onScreenShown.
        setValue(screenData, screen)
        KustomVariableSender.sendScreenVariable(mainViewModel.context, screen.type)
    }

    /**
     * Shows the screen of an action (state 11). With [keepHistory] back returns to the screens
     * shown before; without, they are forgotten.
     */
    fun runAction(action: ScreenType, keepHistory: Boolean) {
        // Cleared before the switch, so the screens shown until now leave no back entries.
        if (!keepHistory) mainViewModel.navigator.clear()
        // Set before showScreen. The old screen is then no longer actionScreen, so the check in
        // showScreen cannot clear the new value.
        actionScreen = action
        showScreen(action)
    }

    /** Builds the shown screen's rows again and posts them. */
    fun refresh() {
        currentScreen?.let { rebuild(it) }
    }

    /**
     * Unlike showScreen, this makes no life cycle calls and does not emit to screen; only the rows
     * are built and posted.
     */
    private fun rebuild(screen: ScreenType) {
        screen.clearDirty()
        screen.bindItems()
        cacheItems(screen.items)
    }

    /** A screen's items changed; the shown one is rebuilt, others stay dirty until shown. */
    fun onScreenChanged(screen: ScreenType) {
        if (isActive(screen)) rebuild(screen)
    }

    /** A screen built its rows in the background; they are posted if it is shown. */
    fun onItemsRebuilt(screen: ScreenType) {
        if (isActive(screen)) {
            cacheItems(screen.items)
            setValue(screenData, screen)
        }
    }

    /** A screen's title changed; it is shown again if it is on display. */
    fun onTitleChanged(screen: ScreenType) {
        if (isActive(screen)) setValue(screenData, screen)
    }

    /** Posts the rows to the home list (a copy, which the list keeps). */
    fun cacheItems(items: MutableList<HeaderItem>) {
        // The copy is what the list holds. Later edits to screen.items do not reach it; only
        // notifyItemChanged changes it, one row at a time.
        val copy = ArrayList(items)
        published = copy
        setValue(mainViewModel.appsModel.apps, copy)
    }

    /** Row [position] of the shown screen was replaced; the list shows the new row. */
    fun notifyItemChanged(position: Int) {
        val screen = currentScreen ?: return
        // Both lists are checked because screen.items may have grown or shrunk since the last
        // post. With 5 posted rows and 7 built rows, position 6 is ignored until the next
        // cacheItems.
        if (position !in published.indices || position !in screen.items.indices) return
        val item = screen.items[position]
        published[position] = item
        adapter?.onScreenItemChanged(position, item)
    }

    /** Redraws the clock header of the shown screen. */
    fun refreshClock() {
        // Searches the posted rows, whose positions the adapter holds. With no clock row nothing
        // happens.
        val position = published.indexOfFirst { it is ClockItem }
        if (position >= 0) adapter?.onScreenItemChanged(position, published[position])
    }

    private fun <T> setValue(data: MutableLiveData<T>, value: T) {
        // On the main thread the value lands at once. Elsewhere postValue hands it over to the
        // main thread later, and several posts before then collapse into the last.
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }
}
