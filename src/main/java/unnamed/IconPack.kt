package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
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

    companion object {
        /** The drawable named [name] of the package [packageName], or null when there is none. */
        fun loadDrawable(context: Context, packageName: String, name: String): Drawable? = try {
            val resources = context.packageManager.getResourcesForApplication(packageName)
            val id = resources.getIdentifier(name, "drawable", packageName)
            if (id == 0) null else ResourcesCompat.getDrawable(resources, id, null)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Resources.NotFoundException) {
            null
        }
    }
}
