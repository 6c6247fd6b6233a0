/*
 * Wraps one external shortcut as a search-result item. Its label falls back to the shortcut's id,
 * its image is the owning app's icon, and opening it parses its URI into an intent. setImageAsync
 * loads the icon off the main thread, stores it in image and isImageLoaded, then hands it to the
 * holder; once loaded, later calls return at once. Equality and hashing go by the shortcut's id
 * only, so two wrappers of one shortcut match whatever their id or view model.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.details.ItemDetails
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import java.net.URISyntaxException

/**
 * A Sesame shortcut shown as a search result. Its image is the icon of the shortcut's app.
 *
 * @param id a number that stays with the shortcut while it is cached
 */
class ShortcutInfo(
    private val mainViewModel: MainViewModel,
    val shortcut: SesameShortcut,
    val id: Int,
) : ItemDetails {
    override val label: String = shortcut.label ?: shortcut.id

    override var image: Drawable? = null

    override var isImageLoaded = false

    override fun loadImage(): Drawable {
        val packageManager = mainViewModel.context.packageManager
        return try {
            // An uninstalled package throws NameNotFoundException, and the system's default
            // activity icon stands in for it.
            packageManager.getApplicationIcon(shortcut.packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            packageManager.defaultActivityIcon
        }
    }

    /** Loads the image off the main thread once, then shows it on the holder. */
    fun setImageAsync(holder: AsyncImageViewHolder) {
        if (isImageLoaded) return
        // The coroutine runs on Main, so the fields and the holder are written on the UI thread;
        // only loadImage runs in KotlinUtil.ioScope's context.
        holder.setJob(GlobalScope.launch(Dispatchers.Main) {
            val img = withContext(KotlinUtil.ioScope) { loadImage() }
            image = img
            isImageLoaded = true
            holder.setImage(img)
        })
    }

    /** Starts the shortcut's intent; a broken or unhandled one shows the not-found message. */
    fun open(v: View?) {
        // Without a view, the view model's context starts the activity and
        // makeViewTransitionOptions gets a null view.
        val context = v?.context ?: mainViewModel.context
        try {
            // URI_INTENT_SCHEME reads the URI in intent-scheme form. A malformed URI throws
            // URISyntaxException, which is logged before the message; a missing target activity
            // only shows the message.
            val intent = Intent.parseUri(shortcut.uri, Intent.URI_INTENT_SCHEME)
            ActivityStarter.startActivity(context, intent, LauncherUtils.makeViewTransitionOptions(v))
        } catch (e: URISyntaxException) {
            CrashReporter.log(e)
            CrashReporter.showActivityNotFound(context)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(context)
        }
    }

    override fun equals(other: Any?) = other is ShortcutInfo && other.shortcut.id == shortcut.id

    override fun hashCode() = shortcut.id.hashCode()
}
