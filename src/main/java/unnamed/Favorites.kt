/*
 * Reads and writes the favourites through the feed manager's favourites section, and rebuilds the
 * shown screen after each change. WidgetInfo looks up the first placed widget, but only once the
 * item manager has loaded.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The favourites (mainViewModel.favorites), kept in the feed's favourites section: they show
 * first on the home screen, in their stored order.
 */
class Favorites(private val mainViewModel: MainViewModel) {
    val items: List<ItemInfo>
        get() = mainViewModel.feedManager.currentFeed.favoriteItems

    val widgetInfo = WidgetInfo()

    /** The favourites widget: it can be replaced once a widget was placed. */
    inner class WidgetInfo {
        /** The placed widget, once the items are loaded. */
        val widget: WidgetItemInfo?
            get() = mainViewModel.itemInfoManager.let { if (it.isLoaded()) it.getWidgetItemInfos().firstOrNull() else null }

        // True only while the items are loaded and at least one widget exists.
        val isReplaceable: Boolean
            get() = widget != null
    }

    /** Stores the new favourites and rebuilds the shown screen. */
    fun setItems(items: List<ItemInfo>) {
        val feedManager = mainViewModel.feedManager
        // Writes the given list into the favourites section.
        feedManager.setItems(feedManager.favorites, items)
        mainViewModel.screenManager.refresh()
    }

    /** The sort order changed (SMART_SORT): the items are sorted anew and the shown screen rebuilt. */
    fun resort() {
        // The feed is invalidated before the refresh, so the rebuilt screen reads the new order.
        mainViewModel.feedManager.invalidate()
        mainViewModel.screenManager.refresh()
    }
}
