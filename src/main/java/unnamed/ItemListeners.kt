/*
 * Fans item changes out to the registered listeners. Each incoming call launches a coroutine on
 * Dispatchers.Main.immediate, which runs at once when already on the main thread and is queued
 * otherwise. That coroutine loops over the listeners registered at that moment; a null position
 * calls every one. Because the list is a CopyOnWriteArrayList, listeners can be added or removed
 * from any thread, even during a dispatch, without disturbing a running loop.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The registry of item listeners (mainViewModel.itemListeners). The item store tells it about
 * changes through the [ItemListener] methods, and it passes them on, on the main thread, to each
 * registered listener: per-position changes only to listeners that support the position.
 */
class ItemListeners(private val mainViewModel: MainViewModel) : ItemListener {
    private val listeners = CopyOnWriteArrayList<ItemListener>()

    /** Adds a listener once; adding it again changes nothing. */
    fun add(listener: ItemListener) {
        // addIfAbsent compares with equals, so a listener that equals a registered one is not
        // added either.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: ItemListener) {
        // Removed by identity, since screens compare equal by type alone.
        listeners.removeAll { it === listener }
    }

    private fun dispatch(position: Int?, call: (ItemListener) -> Unit) {
        mainViewModel.launch(Dispatchers.Main.immediate) {
            for (listener in listeners) {
                // isItemSupported is asked at delivery time, not when the change was reported.
                if (position == null || listener.isItemSupported(position)) call(listener)
            }
        }
    }

    override fun onItemInserted(position: Int, itemInfo: ItemInfo) =
        dispatch(position) { it.onItemInserted(position, itemInfo) }

    override fun onItemUpdated(position: Int, itemInfo: ItemInfo) =
        dispatch(position) { it.onItemUpdated(position, itemInfo) }

    override fun onItemsReplaced(position: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) =
        dispatch(position) { it.onItemsReplaced(position, oldItemInfoList, newItemInfoList) }

    override fun onItemsChanged(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) = dispatch(null) { it.onItemsChanged(addedItemInfoList, updatedItemInfoList, removedItemInfoList) }

    /** True when any registered listener supports the position. */
    override fun isItemSupported(position: Int) = listeners.any { it.isItemSupported(position) }
}
