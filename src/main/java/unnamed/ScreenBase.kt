/*
 * Base for screens that turn every item-listener callback into one onContentChanged call, whatever
 * the size of the change. It answers per position through isItemSupported. ScreenManager reads
 * listensForItems before adding a screen to mainViewModel.itemListeners, so a screen built with an
 * empty array is never registered.
 */
package unnamed

/**
 * The item-listening part of a screen. [positions] are the feed positions (section ids) whose item
 * changes concern the screen; null stands for all of them and an empty array for none, in which
 * case the screen does not listen at all. Every change concerning the screen reaches
 * [onContentChanged].
 */
abstract class ScreenBase(private val positions: Array<Int>?) : ItemListener {

    /** Whether the screen registers as an item listener. */
    val listensForItems: Boolean
        get() = positions == null || positions.isNotEmpty()

    /** Called when items the screen shows changed. */
    protected abstract fun onContentChanged()

    /**
     * Null accepts every position; otherwise the array is searched. For example, positions [0, 3]
     * accept 3 and reject 1.
     */
    override fun isItemSupported(position: Int) = positions == null || position in positions

    override fun onItemInserted(position: Int, itemInfo: ItemInfo) = onContentChanged()

    override fun onItemUpdated(position: Int, itemInfo: ItemInfo) = onContentChanged()

    override fun onItemsReplaced(position: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) =
        onContentChanged()

    override fun onItemsChanged(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) = onContentChanged()
}
