/*
 * Each method receives the holder together with the view to bind, so taps and long presses can go
 * to different views of one holder.
 */
package unnamed

import android.view.View
import unnamed.ItemAdapter.ViewHolder

/**
 * Binds the views of a holder so that taps and long presses reach the row the holder shows.
 */
interface AdapterClickListener {
    fun bindClick(viewHolder: ViewHolder, view: View)

    fun bindLongClick(viewHolder: ViewHolder, view: View)
}
