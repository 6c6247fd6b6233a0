/*
 * Lists every installed app under a clock header, grouped into scrollbar sections. It filters all
 * rows down to app items, then fills a ScrollbarItemList. That list's entries and section offsets
 * become the screen's items and sections.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList

/**
 * The installed apps alone (type 10), without shortcuts, hidden ones included, in their sections.
 */
class AppItemScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 10, null) {
    override val title: CharSequence?
        get() = context.getString(R.string.screens_title_apps)

    override fun bindItems() {
        val apps = ScreenRows.allItems(mainViewModel).filterIsInstance<AppItemInfo>()
        // The capacity is one slot per app plus one for the header.
        val list = ScrollbarItemList(mainViewModel, apps.size + 1)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        ScreenRows.addItems(mainViewModel, list, apps)
        items = list.entries
        sections = list.offsets
    }
}
