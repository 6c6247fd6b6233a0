/*
 * Lets an adapter row handle taps and long presses: ItemAdapter forwards each one to the row now
 * at the tapped holder's position.
 */
package unnamed

import android.view.View
import unnamed.ItemAdapter.ViewHolder

/**
 * A row that answers taps and long presses on the views its holder bound through the
 * [AdapterClickListener].
 */
interface ItemInteractor {
    fun onItemClick(viewHolder: ViewHolder, v: View)

    /** Returns whether the long press was used. */
    fun onItemLongClick(viewHolder: ViewHolder, v: View): Boolean
}
