/*
 * A selection screen started from the feed's hidden list, listing every app from
 * ScreenRows.allItems and showing no header row. Confirming runs the base action and then stores
 * the selection as the new hidden list.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The hidden apps (type 2): every app with a check box. Selecting an app hides it from the home
 * list at once, unselecting brings it back.
 */
class SelectableScreen(mainViewModel: MainViewModel) :
    SelectItemInfoScreen(mainViewModel, 2, mainViewModel.feedManager.hidden.items) {

    /** Hidden apps must be listed too, or they could not be brought back. */
    override fun allItems(): List<ItemInfo> = ScreenRows.allItems(mainViewModel)

    override fun createHeaderItem(): ScreenItem? = null

    override fun onPrimaryAction() {
        super.onPrimaryAction()
        updateItems(getSelectedItems())
    }

    override fun updateItems(items: List<ItemInfo>) {
        val feedManager = mainViewModel.feedManager
        // Written only when the two lists are not equal, so confirming an unchanged selection
        // stores nothing.
        if (feedManager.hidden.items != items) feedManager.setItems(feedManager.hidden, items)
    }
}
