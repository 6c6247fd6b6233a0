/*
 * Holds a parsed icon pack and produces icons from it. getDrawableName looks an activity up in the
 * appfilter map first under its long component name, then under its short one (for example
 * com.example/com.example.Main, then com.example/.Main). getIcon loads the matching drawable from
 * the pack's own resources. For apps without a mapped icon, applyTo redraws the app's own icon
 * with the pack's mask, back and upon images, which are loaded and turned into bitmaps on first
 * use and kept for later calls.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import androidx.core.content.res.ResourcesCompat

/**
 * A parsed icon pack (its appfilter): [components] maps "ComponentInfo{package/class}" to the name
 * of the pack's drawable for that activity. [iconBack], [iconUpon] and [iconMask] name the images
 * the pack declares for the icons it has none for, drawn at [scale].
 */
class IconPack(
    private val context: Context,
    val packageName: String,
    private val components: ArrayMap<String, String>,
    val iconBack: String?,
    val iconUpon: String?,
    val iconMask: String?,
    val scale: Float
) {
    /** The names of all drawables the appfilter maps to, each once, in appfilter order. */
    val drawableNames: List<String>
        get() = components.values.distinct()

    /** The name of the pack's drawable for [component], or null when the pack has none. */
    fun getDrawableName(component: ComponentName): String? =
        components["ComponentInfo{${component.flattenToString()}}"]
            ?: components["ComponentInfo{${component.flattenToShortString()}}"]

    /** The pack's icon for [component], or null when the pack has none. */
    fun getIcon(component: ComponentName): Drawable? =
        getDrawableName(component)?.let { loadDrawable(context, packageName, it) }

    /** The pack's mask, back and upon images, loaded once for all the icons that [applyTo] draws. */
    private val images: List<Bitmap?> by lazy {
        // Each image is loaded once. A missing name, or a drawable the pack lacks, leaves null in
        // its place, and the list order matches the destructuring in applyTo.
        listOf(iconMask, iconBack, iconUpon).map { name -> name?.let { loadDrawable(context, packageName, it) }?.let(AppIconFactory::toBitmap) }
    }

    /**
     * [icon], of an app the pack has no icon for, as the pack draws it: scaled by [scale] on
     * [iconBack], cut by [iconMask], under [iconUpon], each only where the pack has it. Without
     * any of these images the icon stays as it is.
     */
    fun applyTo(icon: Drawable): Drawable {
        // The list is destructured in the order mask, back, upon.
        val (mask, back, upon) = images
        if (back == null && mask == null && upon == null) return icon
        val source = AppIconFactory.toBitmap(icon)
        val width = source.width
        val height = source.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // A scale of 0.8 on a 192 px icon gives 153 px, drawn at an offset of 19.5 px so it stays
        // centred.
        val scaled = Bitmap.createScaledBitmap(source, (width * scale).toInt(), (height * scale).toInt(), true)
        canvas.drawBitmap(scaled, (width - scaled.width) / 2f, (height - scaled.height) / 2f, null)
        // The mask cuts the icon alone, the back image then goes behind it and the upon image over it.
        for ((image, mode) in listOf(mask to PorterDuff.Mode.DST_OUT, back to PorterDuff.Mode.DST_OVER, upon to PorterDuff.Mode.SRC_OVER)) {
            if (image == null) continue
            val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(mode) }
            // Each image is stretched to the icon's full size, whatever its own size.
            canvas.drawBitmap(Bitmap.createScaledBitmap(image, width, height, true), 0f, 0f, paint)
        }
        return BitmapDrawable(context.resources, result)
    }

    companion object {
        /** The drawable named [name] of the package [packageName], or null when there is none. */
        fun loadDrawable(context: Context, packageName: String, name: String): Drawable? = try {
            val resources = context.packageManager.getResourcesForApplication(packageName)
            val id = resources.getIdentifier(name, "drawable", packageName)
            // getIdentifier returns 0 for a name the pack doesn't have.
            if (id == 0) null else ResourcesCompat.getDrawable(resources, id, null)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Resources.NotFoundException) {
            null
        }
    }
}
