/*
 * Passes item changes on to mainViewModel.itemListeners. onItemChanged batches single changes: the
 * first item put into an empty set launches one coroutine on mainViewModel. Every item added
 * before that coroutine runs joins the same batch, without duplicates and in first-seen order.
 * onItemsChanged forwards a batch at once after invalidating the feed, and skips empty batches.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.launch

/**
 * Tells the item listeners (mainViewModel.itemListeners, which call them on the main thread) that
 * items were added, changed or removed.
 */
class ItemChangeListener(private val mainViewModel: MainViewModel) {
    private val changed = LinkedHashSet<ItemInfo>()

    /**
     * One item's shown data (such as its image) changed. Items changed in one go (for example
     * every item dropping its image) reach the listeners together, once the main thread is free.
     */
    fun onItemChanged(itemInfo: ItemInfo) {
        synchronized(changed) {
            val first = changed.isEmpty()
            changed += itemInfo
            // Later items ride on the launch already pending.
            if (!first) return
        }
        mainViewModel.launch {
            val items = synchronized(changed) { ArrayList(changed).also { changed.clear() } }
            mainViewModel.itemListeners.onItemsChanged(emptyList(), items, emptyList())
        }
    }

    /** Items were loaded, added, updated or removed: the feed built from the old ones is dropped. */
    fun onItemsChanged(added: List<ItemInfo>, updated: List<ItemInfo>, removed: List<ItemInfo>) {
        if (added.isEmpty() && updated.isEmpty() && removed.isEmpty()) return
        mainViewModel.feedManager.invalidate()
        mainViewModel.itemListeners.onItemsChanged(added, updated, removed)
    }
}
