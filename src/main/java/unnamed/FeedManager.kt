/*
 * Keeps the feed's sections (favourites, hidden apps) and the header item in memory, writes each
 * change to the Feed table in the background, and builds the Feed the screens show. setItems and
 * removeItems update a section's list at once, drop the cached feed through invalidate, and queue
 * a replaceSection write. currentFeed then rebuilds lazily from the sorted items minus the hidden
 * ones. The volatile fields make a write on one thread visible to reads on others.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.UsageRecord
import kotlinx.coroutines.launch
import dralalio.launcher.util.KotlinUtil

/**
 * The feed: the item sections stored in the Feed table (favourites, hidden apps) and the header
 * item, which ItemInfoManager.loadItems fills, and the current feed built from them.
 */
class FeedManager(private val mainViewModel: MainViewModel) {

    /** A section of the Feed table; a dynamic one is filled from its usage records. */
    class Section(val id: Int, val name: String, val isDynamic: Boolean) {
        @Volatile
        var items: List<ItemInfo> = emptyList()
    }

    /** The header holds at most one item (Feed id [HEADER_ID]). */
    class Header {
        @Volatile
        var item: ItemInfo? = null
    }

    /**
     * What the home screens show: [appItems] are all loaded apps and shortcuts but the hidden ones,
     * in ItemInfo's order; [favoriteItems] are the favourites in their stored order.
     */
    class Feed(val appItems: List<ItemInfo>, val favoriteItems: List<ItemInfo>)

    val favorites = Section(FAVORITES_ID, "favorites", true)
    val hidden = Section(HIDDEN_ID, "hidden", true)
    val sections: List<Section?> = listOf(favorites, hidden)
    val header = Header()

    @Volatile
    private var feed: Feed? = null

    val currentFeed: Feed
        get() = feed ?: buildFeed()

    private fun buildFeed(): Feed {
        val itemInfoManager = mainViewModel.itemInfoManager
        // Before the database is loaded there is nothing to show yet, and nothing is cached.
        if (!itemInfoManager.isLoaded()) return Feed(emptyList(), emptyList())
        val hiddenItems = hidden.items.toHashSet()
        val appItems = itemInfoManager.getSortedItems(mainViewModel).filter { it !in hiddenItems }
        // Only a loaded feed is cached. Before loading, every call returns a new empty Feed, so
        // the first call after loading builds the real one.
        return Feed(appItems, favorites.items).also { feed = it }
    }

    /** Drops the current feed (and the sorted items it was built from) after items changed. */
    fun invalidate() {
        mainViewModel.itemInfoManager.invalidateSortedItems()
        // The next currentFeed call rebuilds from freshly sorted items.
        feed = null
    }

    /** Shows [items] in [section] at once and stores them in the Feed table in the background. */
    fun setItems(section: Section, items: List<ItemInfo>) {
        // The section keeps its own copy, so later changes to the caller's list don't alter it.
        section.items = ArrayList(items)
        invalidate()
        save(section.id, items.map { it.infoID })
    }

    fun removeItems(section: Section, items: List<ItemInfo>) {
        // Nothing is written when none of the items is in the section. The subtraction keeps the
        // remaining items in their order.
        if (section.items.any { it in items }) setItems(section, section.items - items.toSet())
    }

    /** Takes removed items (uninstalled apps) out of every section and the header. */
    fun removeItems(items: List<ItemInfo>) {
        for (section in sections) if (section != null) removeItems(section, items)
        val headerItem = header.item
        if (headerItem != null && headerItem in items) setHeaderItem(null)
    }

    fun setHeaderItem(itemInfo: ItemInfo?) {
        header.item = itemInfo
        // With no item the record list is empty, so the stored header row is deleted.
        save(HEADER_ID, listOfNotNull(itemInfo?.infoID))
    }

    private fun save(id: Int, records: List<UsageRecord>) {
        mainViewModel.launch(KotlinUtil.ioScope) {
            try {
                // Every section is stored with type 0. A failed write is reported, and the
                // in-memory items stay as they were set.
                mainViewModel.database.feedDao().replaceSection(id, 0, records)
            } catch (e: Exception) {
                ExceptionHandler.report(e)
            }
        }
    }

    companion object {
        /** Hidden apps (the selection screen of type 2). */
        const val HIDDEN_ID = 2
        /** The header item. */
        const val HEADER_ID = 5
        /** The favourites; the old feed 24 is migrated to this id. */
        const val FAVORITES_ID = 7
    }
}
