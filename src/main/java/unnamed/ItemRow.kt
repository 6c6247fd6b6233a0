/*
 * Binds one selectable item into an ItemAdapter.RowViewHolder, with no badge and with the check
 * box shown. A tap goes to screen.toggleItem, and long presses are left unused. The selected state
 * is fixed per row, so a toggle shows only once the screen builds new rows. equals compares id,
 * item and selected state, so a row with the same id but a different selection is not equal.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarSection
import unnamed.ItemAdapter.ViewHolder

/**
 * A row of a selection screen: the item with a check box showing whether it is selected. A tap
 * toggles the item in the screen's selection.
 */
class ItemRow(
    mainViewModel: MainViewModel,
    private val screen: SelectItemInfoScreen,
    val itemInfo: ItemInfo,
    val isSelected: Boolean,
    id: Long,
    private val section: ScrollbarSection,
) : ScreenItem(mainViewModel, id), ItemInteractor {

    /** A row in the item's own section, with the item's own row id. */
    constructor(mainViewModel: MainViewModel, screen: SelectItemInfoScreen, itemInfo: ItemInfo, isSelected: Boolean) :
            this(mainViewModel, screen, itemInfo, isSelected, WrappedNotificationItem.idOf(itemInfo), itemInfo.section)

    override val scrollSection: ScrollbarSection
        get() = section

    override val viewType: Int
        get() = VIEW_TYPE_ITEM

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ViewHolder =
        ItemAdapter.RowViewHolder.create(parent, adapterClickListener, mainViewModel)

    override fun onBind(viewHolder: ViewHolder) {
        // Holders of this view type always come from createViewHolder, which builds a
        // RowViewHolder.
        val holder = viewHolder as ItemAdapter.RowViewHolder
        holder.bind(itemInfo.label, itemInfo.image, false, isSelected)
        itemInfo.setImageAsync(holder)
    }

    override fun onItemClick(viewHolder: ViewHolder, v: View) {
        screen.toggleItem(itemInfo)
    }

    override fun onItemLongClick(viewHolder: ViewHolder, v: View) = false

    override fun equals(other: Any?) =
        other is ItemRow && other.id == id && other.itemInfo == itemInfo && other.isSelected == isSelected

    /**
     * Equal rows always share an id, so hashing by id alone stays consistent with equals.
     */
    override fun hashCode() = id.hashCode()
}
