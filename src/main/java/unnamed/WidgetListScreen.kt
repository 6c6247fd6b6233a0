package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList

/**
 * The placed widgets (type 13), by label, in their sections.
 */
class WidgetListScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 13, null) {
    override val title: CharSequence?
        get() = context.getString(R.string.screens_title_widgets)

    override fun bindItems() {
        val itemInfoManager = mainViewModel.itemInfoManager
        val widgets = if (itemInfoManager.isLoaded()) {
            itemInfoManager.getWidgetItemInfos().sortedWith(ItemInfo.getComparator(mainViewModel))
        } else emptyList()
        val list = ScrollbarItemList(mainViewModel, widgets.size + 1)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        ScreenRows.addItems(mainViewModel, list, widgets)
        items = list.entries
        sections = list.offsets
    }
}
