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
