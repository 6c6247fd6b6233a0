/*
 * Wraps an item at a rank and, only when the scroll manager is scrollable and has a current
 * section, tags it with that section.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

class ScrollSectionItem(
    mainViewModel: MainViewModel,
    rank: Int,
    itemInfo: ItemInfo
) : WrappedNotificationItem(mainViewModel, rank, itemInfo) {
    init {
        mainViewModel.scrollManager.apply {
            if (isScrollable) this@ScrollSectionItem.setSection(currentSection ?: return@apply)
        }
    }
}
