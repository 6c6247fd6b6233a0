/*
 * Shows one section's apps as a folder. The section is taken from the scroll manager once, when
 * the screen is created. bindItems then filters the current feed's apps to that section and places
 * them below a clock row of the chosen clock type.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList

/**
 * A folder (type 6) of the apps in the section the list was scrolled to (for example all apps
 * starting with "C"): its title is the section's name. Without a current section it holds every
 * app.
 */
class FolderScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 6, null) {
    /**
     * The section is read only once, so the folder keeps it even after the list scrolls elsewhere.
     */
    private val section = mainViewModel.scrollManager.currentSection

    override val title: CharSequence?
        get() = section?.name

    override fun bindItems() {
        val appItems = mainViewModel.feedManager.currentFeed.appItems
        // Hidden apps are already gone from appItems, so they never appear in a folder.
        val folderItems = if (section == null) appItems else appItems.filter { it.section == section }
        val list = ScrollbarItemList(mainViewModel, folderItems.size + 1)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        folderItems.forEachIndexed { rank, itemInfo ->
            // The rows take the section the list is scrolled to, while it can scroll.
            list.add(mainViewModel.notificationManager.wrapNotification(ScrollSectionItem(mainViewModel, rank, itemInfo)))
        }
        items = list.entries
        sections = list.offsets
    }
}
