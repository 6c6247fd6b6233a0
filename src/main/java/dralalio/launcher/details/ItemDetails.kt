/*
 * Describes what a list row shows for an item, and tracks whether its image was already loaded.
 */
package dralalio.launcher.details

import android.graphics.drawable.Drawable

/**
 * What a list row shows of an item: its label and its image, which is loaded off the main thread
 * on first use.
 */
interface ItemDetails {
    val label: String
    var image: Drawable?
    var isImageLoaded: Boolean
    fun loadImage(): Drawable
}
