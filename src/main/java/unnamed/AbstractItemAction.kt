package unnamed

import dralalio.launcher.core.MainViewModel
import java.util.Collections

abstract class AbstractItemAction(
    protected val mainViewModel: MainViewModel,
    val priority: Int,
    val group: Int,
) {
    protected val feedManager = mainViewModel.feedManager

    abstract fun isAvailable(): Boolean

    abstract fun applyItems(items: List<ItemInfo>)
    /**
     * Single-item calls are wrapped in a one-element immutable list, so subclasses handle only the
     * list form.
     */
    fun applyItem(itemInfo: ItemInfo) = applyItems(Collections.singletonList(itemInfo))

    abstract fun removeItems(items: List<ItemInfo>)
    fun removeItem(itemInfo: ItemInfo) = removeItems(Collections.singletonList(itemInfo))
}

/**
 * Puts items into a feed section or takes them out, and rebuilds the shown screen.
 */
abstract class SectionItemAction(mainViewModel: MainViewModel, priority: Int, group: Int) :
    AbstractItemAction(mainViewModel, priority, group) {

    protected abstract val section: FeedManager.Section

    /** Items can be put in a section once they are loaded. */
    override fun isAvailable() = mainViewModel.itemInfoManager.isLoaded()

    fun contains(itemInfo: ItemInfo) = itemInfo in section.items

    override fun applyItems(items: List<ItemInfo>) {
        val added = items.filter { it !in section.items }
        if (added.isEmpty()) return
        feedManager.setItems(section, section.items + added)
        mainViewModel.screenManager.refresh()
    }

    override fun removeItems(items: List<ItemInfo>) {
        feedManager.removeItems(section, items)
        mainViewModel.screenManager.refresh()
    }
}

/** Adds items to the favourites, at their end, or removes them. */
class FavoritesItemAction(mainViewModel: MainViewModel) : SectionItemAction(mainViewModel, 1, 0) {
    override val section: FeedManager.Section
        get() = feedManager.favorites
}

/** Hides items from the home list, or brings them back. */
class HideItemAction(mainViewModel: MainViewModel) : SectionItemAction(mainViewModel, 2, 1) {
    override val section: FeedManager.Section
        get() = feedManager.hidden
}
