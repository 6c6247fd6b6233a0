/*
 * Keeps the home hint rows sorted by type as HomeHsiManager turns them on and off, and tells the
 * home screen through onChanged.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The hint rows (HSIs) of the home screen, in type order. HomeHsiManager shows and hides them; the
 * home screen puts [items] into its list and rebuilds it when told through [onChanged].
 */
class HomeScreen(private val mainViewModel: MainViewModel) {
    val items = ArrayList<HomeHSI>()

    /** Called after a hint row was added or removed. */
    var onChanged: (() -> Unit)? = null

    fun setHsiVisible(info: HsiInfo, visible: Boolean) {
        val index = items.indexOfFirst { it.itemType == info.type }
        // Nothing happens, and onChanged isn't called, when the hint is already in the wanted
        // state.
        if (visible == (index != -1)) return
        if (visible) {
            // The new row goes before the first higher type. With types 1 and 4 shown, type 2 is
            // inserted at index 1, giving 1, 2, 4.
            val position = items.indexOfFirst { it.itemType > info.type }
            items.add(if (position == -1) items.size else position, HomeHSI(mainViewModel, info))
        } else {
            items.removeAt(index)
        }
        onChanged?.invoke()
    }
}
