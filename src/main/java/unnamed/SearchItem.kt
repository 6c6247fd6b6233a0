/*
 * Wraps an ItemDetails as a result row: it binds into ItemAdapter's row view and opens on click,
 * then closes through homeController. The row id depends only on the details. Equality also
 * compares the flag, so a result that becomes or stops being the first counts as a different row.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.details.ItemDetails
import unnamed.ItemAdapter.ViewHolder

/**
 * A search result: an item or a Sesame shortcut. Flag 1 marks the first result after the header
 * (the one that submitting opens, shown bold), 2 a favourite, 0 any other result. Opening a result
 * closes the search.
 */
class SearchItem(
    mainViewModel: MainViewModel,
    val details: ItemDetails,
    val flag: Int,
) : ScreenItem(mainViewModel, idOf(details)), ItemInteractor {

    override val viewType: Int
        get() = VIEW_TYPE_ITEM

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ViewHolder =
        ItemAdapter.RowViewHolder.create(parent, adapterClickListener, mainViewModel)

    override fun onBind(viewHolder: ViewHolder) {
        val holder = viewHolder as ItemAdapter.RowViewHolder
        // Only flag 1 sets emphasized; a favourite (2) is bound like any other result here.
        holder.bind(details.label, details.image, false, null, emphasized = flag == 1)
        when (details) {
            is ItemInfo -> details.setImageAsync(holder)
            is ShortcutInfo -> details.setImageAsync(holder)
        }
    }

    /** Opens the result, from the given row view when there is one. */
    fun open(v: View?) {
        // An ItemInfo also receives this row; a ShortcutInfo receives only the view. Details of
        // any other kind open nothing but still close the search.
        when (details) {
            is ItemInfo -> details.open(v, this)
            is ShortcutInfo -> details.open(v)
        }
        mainViewModel.homeController.close()
    }

    override fun onItemClick(viewHolder: ViewHolder, v: View) = open(v)

    override fun onItemLongClick(viewHolder: ViewHolder, v: View) = false

    override fun equals(other: Any?) =
        other is SearchItem && other.details == details && other.flag == flag

    /**
     * Hashing only details agrees with equals: equal items have equal details and so equal hashes.
     */
    override fun hashCode() = details.hashCode()

    companion object {
        // Example for a shortcut with id 5: 0x7f shl 32 is 0x7F00000000, and or-ing 5 gives
        // 0x7F00000005.
        private fun idOf(details: ItemDetails): Long = when (details) {
            is ItemInfo -> WrappedNotificationItem.idOf(details)
            is ShortcutInfo -> (SHORTCUT_ID_BASE shl 32) or details.id.toLong()
            else -> details.hashCode().toLong()
        }

        private const val SHORTCUT_ID_BASE = 0x7fL
    }
}
