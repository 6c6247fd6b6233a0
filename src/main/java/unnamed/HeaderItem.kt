/*
 * Defines the base for the home list's rows and the title row. Each row states its view type,
 * column span and scrollbar section, creates its view holder for the adapter, and binds its data
 * into a holder. The adapter reuses holders across rows of the same view type. TitleItem binds its
 * text, turns clicks on only when it has a handler, and compares by id and text so an unchanged
 * title row counts as the same row.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarSection

/**
 * A row of the home list (the RecyclerView of ContentAdapter). Each row type makes its own view
 * holder; rows of one [viewType] share their holders.
 */
abstract class HeaderItem(
    protected val mainViewModel: MainViewModel,
    val id: Long,
) {
    protected val context
        get() = mainViewModel.context

    /**
     * This is one of the VIEW_TYPE_ constants below, and rows with different layouts must use
     * different values.
     */
    abstract val viewType: Int

    /** Columns the row takes in a grid; 1 in a plain list. */
    open val columnSpan: Int
        get() = 1

    /** The scrollbar section the row belongs to, or null for rows outside any section. */
    open val scrollSection: ScrollbarSection?
        get() = null

    abstract fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ItemAdapter.ViewHolder

    abstract fun onBind(viewHolder: ItemAdapter.ViewHolder)

    companion object {
        const val VIEW_TYPE_CLOCK = 0
        const val VIEW_TYPE_SPACER = 1
        const val VIEW_TYPE_ITEM = 2
        const val VIEW_TYPE_TITLE = 3
        const val VIEW_TYPE_HINT = 4
        const val VIEW_TYPE_WIDGET = 5
    }
}

/**
 * A title row: a section's name above its items, a past query, or the settings hint. A tap runs
 * [onClick] with the tapped view when one is given.
 */
class TitleItem(
    mainViewModel: MainViewModel,
    id: Long,
    private val title: CharSequence,
    private val onClick: ((View) -> Unit)? = null,
) : HeaderItem(mainViewModel, id), ItemInteractor {
    override val viewType: Int
        get() = VIEW_TYPE_TITLE

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ItemAdapter.ViewHolder =
        ItemAdapter.TitleViewHolder.create(parent, adapterClickListener, mainViewModel)

    override fun onBind(viewHolder: ItemAdapter.ViewHolder) {
        (viewHolder as ItemAdapter.TitleViewHolder).titleView.text = title
        // Clickability is set on every bind because holders are reused: a holder that was bound to
        // a clickable title must stop being clickable.
        viewHolder.itemView.isClickable = onClick != null
    }

    override fun onItemClick(viewHolder: ItemAdapter.ViewHolder, v: View) {
        onClick?.invoke(v)
    }

    /**
     * Returning false leaves the long press unhandled.
     */
    override fun onItemLongClick(viewHolder: ItemAdapter.ViewHolder, v: View) = false

    override fun equals(other: Any?) = other is TitleItem && other.id == id && other.title == title

    /**
     * Hashing only the id stays consistent with equals, which requires equal ids.
     */
    override fun hashCode() = id.hashCode()
}
