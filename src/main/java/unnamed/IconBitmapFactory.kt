/*
 * Turns the stored size choice into pixels and bitmaps. type reads the preference on each call and
 * falls back to the resource default. sizeForType converts a type's dp value using the screen
 * density, and scaleFor divides a pixel size by the default type's pixel size. iconSize and
 * iconScale are computed when the factory is created, and createBitmap draws a drawable, badged
 * for its user, into a square of iconSize.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.UserHandle
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import kotlin.math.roundToInt

/**
 * The icon size (mainViewModel.iconSizeManager): one of six sizes, stored as ICON_SIZE_TYPE, with
 * the icon size in pixels and its scale against the default size; icons made into bitmaps
 * ([createBitmap]) take this size.
 */
class IconBitmapFactory(private val mainViewModel: MainViewModel) {

    private val context
        get() = mainViewModel.context

    private val defaultType: Int
        get() = context.resources.getInteger(R.integer.default_icon_size_type)

    /** The chosen size, 0 (smallest) to 5 (largest). */
    val type: Int
        get() = mainViewModel.prefs.getInt(KEY_ICON_SIZE_TYPE, defaultType)

    /** The icon size in pixels. */
    var iconSize: Int = sizeForType(type)

    /** The icon size against the default size (1 for the default). */
    var iconScale: Float = scaleFor(iconSize)

    /** The icon size in pixels of the size [type]. */
    fun sizeForType(type: Int): Int = (SIZES_DP[type] * context.resources.displayMetrics.density).roundToInt()

    /** The scale of [iconSize] against the default size. */
    fun scaleFor(iconSize: Int): Float = iconSize / sizeForType(defaultType).toFloat()

    /**
     * The labels array must have an entry for each of the six types.
     */
    fun getLabel(type: Int): CharSequence = context.resources.getStringArray(R.array.icon_size_labels)[type]

    /** One of the sizes as the size dialog lists it; equal by [type]. */
    class SizeOption(private val mainViewModel: MainViewModel, val type: Int) {
        /** Marks the default size in the list. */
        var isDefault = false

        override fun toString(): String {
            val label = mainViewModel.iconSizeManager.getLabel(type).toString()
            // The default size's label is wrapped in the icon_size_default_label text.
            return if (isDefault) mainViewModel.context.getString(R.string.icon_size_default_label, label) else label
        }

        override fun equals(other: Any?) = other is SizeOption && other.type == type

        override fun hashCode() = type
    }

    companion object {
        private const val KEY_ICON_SIZE_TYPE = "dralalio.launcher.key.ICON_SIZE_TYPE"

        /** The six sizes in dp; the default (type 2) is the size of an item row's icon. */
        private val SIZES_DP = intArrayOf(28, 34, 40, 46, 52, 58)

        /** [drawable], with the badge of [user] when it is a work profile, as a bitmap of the icon size. */
        fun createBitmap(factory: IconBitmapFactory, drawable: Drawable, user: UserHandle): Bitmap? {
            val size = factory.iconSize
            val badged = factory.context.packageManager.getUserBadgedIcon(drawable, user)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // The bounds are saved and restored so that others drawing the same drawable don't get
            // the icon-size bounds.
            val oldBounds = badged.copyBounds()
            // Drawing at the full bitmap size fills the square whatever the drawable's own size.
            badged.setBounds(0, 0, size, size)
            badged.draw(Canvas(bitmap))
            badged.bounds = oldBounds
            return bitmap
        }
    }
}
