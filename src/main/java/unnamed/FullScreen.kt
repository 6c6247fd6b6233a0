/*
 * Lists every shown app and shortcut of the current feed below a clock row. It also holds
 * ScreenRows, the helper the list screens share to add item rows. ScreenRows.allItems, unlike
 * currentFeed.appItems, still includes hidden items.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList

/**
 * All apps and shortcuts (type 1), the hidden ones left out, in their sections below the clock.
 */
class FullScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 1, null) {
    override val title: CharSequence?
        get() = context.getString(R.string.screens_title_apps)

    override fun bindItems() {
        val appItems = mainViewModel.feedManager.currentFeed.appItems
        val list = ScrollbarItemList(mainViewModel, appItems.size + 1)
        list.add(ClockItem(mainViewModel, 0))
        ScreenRows.addItems(mainViewModel, list, appItems)
        items = list.entries
        sections = list.offsets
    }
}

/** Builds the rows of the screens that list items. */
internal object ScreenRows {
    /** Adds a row with its notification dot for each item, ranked by its place. */
    fun addItems(mainViewModel: MainViewModel, list: ScrollbarItemList, itemInfos: List<ItemInfo>) {
        // Rank is the item's 0-based place in itemInfos: the third item gets rank 2.
        itemInfos.forEachIndexed { rank, itemInfo ->
            list.add(mainViewModel.notificationManager.wrapNotification(WrappedNotificationItem(mainViewModel, rank, itemInfo)))
        }
    }

    /** The installed items in ItemInfo's order, hidden ones included; empty before loading. */
    fun allItems(mainViewModel: MainViewModel): List<ItemInfo> {
        val itemInfoManager = mainViewModel.itemInfoManager
        // Before the items are loaded, an empty list is returned instead of calling
        // getSortedItems.
        return if (itemInfoManager.isLoaded()) itemInfoManager.getSortedItems(mainViewModel) else emptyList()
    }
}
