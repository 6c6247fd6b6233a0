/*
 * A static entry point, callable from Java, that tints a view's background with a colour state
 * list.
 */
package unnamed

import android.content.res.ColorStateList
import android.view.View
import androidx.core.view.ViewCompat

object ViewTintHelper {
    /** Tints the view's background; ViewCompat covers the API levels without a tint list. */
    @JvmStatic
    fun setTint(view: View, tint: ColorStateList) = ViewCompat.setBackgroundTintList(view, tint)
}
