/*
 * Lets a background image load check what a view holder shows, set its image and register the
 * load's job, so that a rebind can cancel a stale load.
 */
package unnamed

import android.graphics.drawable.Drawable
import kotlinx.coroutines.Job

/**
 * A view holder whose image an item loads in the background (ItemInfo.setImageAsync).
 */
interface AsyncImageViewHolder {
    /** True when the holder already shows [image]. */
    fun showsImage(image: Drawable?): Boolean
    fun setImage(image: Drawable?)
    /** Keeps the load started for this holder, so that a rebind can cancel it. */
    fun setJob(job: Job)
}
