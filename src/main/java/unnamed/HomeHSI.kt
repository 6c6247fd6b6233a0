/*
 * Turns one HsiInfo into a home list row. The row id is ID_BASE plus the hint type, the view
 * holder inflates the hint layout and registers its click when created, and onBind writes the
 * hint's text. Two rows of the same hint type compare equal, so a rebuilt list keeps the existing
 * row.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import unnamed.ItemAdapter.ViewHolder

/** A hint row on the home list (layout system_hsi_row); a tap runs the hint's action. */
class HomeHSI(
    mainViewModel: MainViewModel,
    private val info: HsiInfo
) : HeaderItem(mainViewModel, ID_BASE + info.type), ItemInteractor {

    /** The hint type (see HomeHsiManager). */
    val itemType: Int
        get() = info.type

    override val viewType: Int
        get() = VIEW_TYPE_HINT

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.system_hsi_row, parent, false),
            adapterClickListener,
            mainViewModel
        ).also { adapterClickListener.bindClick(it, it.itemView) }

    override fun onBind(viewHolder: ViewHolder) {
        // The layout must contain system_hsi_text, or this line throws.
        viewHolder.itemView.findViewById<TextView>(R.id.system_hsi_text)!!.text = info.text()
    }

    override fun onItemClick(viewHolder: ViewHolder, v: View) = info.onClick(v)

    override fun onItemLongClick(viewHolder: ViewHolder, v: View) = false

    override fun equals(other: Any?) = other is HomeHSI && other.itemType == itemType

    override fun hashCode() = itemType

    companion object {
        /** Row ids of hints: this base plus the hint type. */
        private const val ID_BASE = 0x4853490000L
    }
}
