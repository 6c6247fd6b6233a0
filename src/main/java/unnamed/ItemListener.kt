/*
 * Declares the callbacks an item change reaches: per-position inserts, updates and replacements,
 * batches of added, updated and removed items, and a filter on positions.
 */
package unnamed

/**
 * Hears changes of the loaded items. The per-position callbacks are only made for positions (feed
 * section ids) that [isItemSupported] accepts; [onItemsChanged] reaches every listener.
 */
interface ItemListener {
    fun onItemInserted(position: Int, itemInfo: ItemInfo)

    fun onItemUpdated(position: Int, itemInfo: ItemInfo)

    fun onItemsReplaced(position: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>)

    fun onItemsChanged(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    )

    fun isItemSupported(position: Int): Boolean
}
