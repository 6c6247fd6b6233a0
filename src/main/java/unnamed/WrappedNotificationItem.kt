/*
 * Wraps an app or shortcut item as a list row. Its id packs the item's record type into the high
 * 32 bits and its id into the low 32; masking keeps a negative id out of the type bits. For
 * example, type 2 with id 6 gives 8589934598, and type 1 with id -1 gives 8589934591. Each bind
 * shows the item's current image, then asks the item to load it. Equality also covers the exact
 * class and the notification count, so a changed count makes the row differ.
 */
package unnamed

import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarSection
import unnamed.ItemAdapter.ViewHolder

/**
 * A row that shows one item (app or shortcut) with its notification dot. A tap opens the item, a
 * long press opens its details popup. The row sits in the item's scrollbar section unless another
 * one was set.
 *
 * @param rank the row's place among the items of its screen
 */
open class WrappedNotificationItem(
    mainViewModel: MainViewModel,
    val rank: Int,
    val itemInfo: ItemInfo,
) : ScreenItem(mainViewModel, idOf(itemInfo)), ItemInteractor {

    /**
     * Null until setSection is called; after that it overrides the item's own section.
     */
    private var assignedSection: ScrollbarSection? = null

    fun setSection(section: ScrollbarSection) {
        assignedSection = section
    }

    override val scrollSection: ScrollbarSection?
        get() = assignedSection ?: itemInfo.section

    /** The number of notifications shown as the dot; the notification manager wraps items that have any. */
    open val notificationCount: Int
        get() = 0

    override val viewType: Int
        get() = VIEW_TYPE_ITEM

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ViewHolder =
        ItemAdapter.RowViewHolder.create(parent, adapterClickListener, mainViewModel)

    override fun onBind(viewHolder: ViewHolder) {
        val holder = viewHolder as ItemAdapter.RowViewHolder
        // The dot shows only for a count above zero. The image passed is whatever the item holds
        // so far, and setImageAsync is called next.
        holder.bind(itemInfo.label, itemInfo.image, notificationCount > 0, null)
        itemInfo.setImageAsync(holder)
    }

    override fun onItemClick(viewHolder: ViewHolder, v: View) {
        // Passes this row as the item, so the item's open knows which row launched it.
        itemInfo.open(v, this)
    }

    /**
     * The details popup: add to or remove from the favourites, hide, and edit the icon. Each choice
     * is logged under its details key.
     */
    override fun onItemLongClick(viewHolder: ViewHolder, v: View): Boolean {
        val favorites = FavoritesItemAction(mainViewModel)
        val hide = HideItemAction(mainViewModel)
        val popup = PopupMenu(v.context, v)
        if (favorites.isAvailable()) {
            // Exactly one of add or remove is offered, depending on whether the favourites already
            // hold the item.
            if (favorites.contains(itemInfo)) {
                popup.menu.add(favorites.group, DETAILS_FAVORITES_REMOVE, favorites.priority, R.string.screens_details_favorites_remove)
            } else {
                popup.menu.add(favorites.group, DETAILS_FAVORITES_ADD, favorites.priority, R.string.screens_details_favorites_add)
            }
        }
        if (hide.isAvailable()) popup.menu.add(hide.group, DETAILS_HIDE, hide.priority, R.string.screens_details_hide)
        val activity = ActivityStarter.activityOf(v.context)
        // Edit icon needs an activity for the icon pack picker, so it is left out when the view's
        // context has none.
        if (activity != null) popup.menu.add(Menu.NONE, DETAILS_EDIT_ICON, Menu.CATEGORY_SECONDARY, R.string.app_options_edit_icon)
        // Every choice that has a details key is logged before its action runs.
        popup.setOnMenuItemClickListener { menuItem ->
            DetailsKeys.getDetailsKey(menuItem.itemId)?.let { mainViewModel.analytics.logEvent(it) }
            when (menuItem.itemId) {
                DETAILS_FAVORITES_ADD -> favorites.applyItem(itemInfo)
                DETAILS_FAVORITES_REMOVE -> favorites.removeItem(itemInfo)
                DETAILS_HIDE -> hide.applyItem(itemInfo)
                DETAILS_EDIT_ICON -> if (activity != null) mainViewModel.iconPackManager.pickIconPackForItem(activity, itemInfo)
            }
            // The click is always reported as handled, and so is the long press below.
            true
        }
        popup.show()
        return true
    }

    /**
     * A subclass never equals the base class or another subclass. hashCode uses itemInfo alone,
     * which stays consistent because equal rows have equal itemInfo.
     */
    override fun equals(other: Any?) =
        other is WrappedNotificationItem && other.javaClass == javaClass && other.itemInfo == itemInfo &&
                other.notificationCount == notificationCount

    override fun hashCode() = itemInfo.hashCode()

    override fun toString() = "WrappedNotificationItem(${itemInfo.label})"

    companion object {
        /** Details popup types (see DetailsKeys). */
        private const val DETAILS_FAVORITES_ADD = 5
        private const val DETAILS_FAVORITES_REMOVE = 7
        private const val DETAILS_EDIT_ICON = 12
        private const val DETAILS_HIDE = 14

        /** A row id unique per item record: the record type in the high bits, its id below. */
        fun idOf(itemInfo: ItemInfo): Long =
            (itemInfo.infoID.type.toLong() shl 32) or (itemInfo.infoID.id.toLong() and 0xffffffffL)
    }
}
