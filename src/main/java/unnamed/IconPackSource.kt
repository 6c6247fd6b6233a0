/*
 * Reads one installed icon pack's icon lists through IconPackManager and IconPack. loadCategories
 * walks the pack's drawable XML into titled groups of drawable names. When that yields nothing, it
 * falls back to the names in the pack's appfilter. The appfilter is parsed at most once, on first
 * use, and is shared by that fallback and by getDrawableName. getDrawable loads a named drawable
 * again on each call.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import org.xmlpull.v1.XmlPullParser

/**
 * One installed icon pack as a source of icons to choose from: its icons by category and its icon
 * for an app.
 */
class IconPackSource(private val context: Context, val packageName: String) {

    /**
     * Parsed on the first call of getDrawableName or of the loadCategories fallback, then kept for
     * the life of this source.
     */
    private val appFilter by lazy { IconPackManager.parseAppFilter(context, packageName) }

    /**
     * The pack's icons by category, from its drawable.xml (category tags start a group, item tags
     * name a drawable; items before the first category form an untitled group). Without a
     * drawable.xml, all icons its appfilter names form one untitled group.
     */
    fun loadCategories(): List<IconCategory> {
        val categories = ArrayList<IconCategory>()
        var title = ""
        var drawables = ArrayList<String>()
        val parser = IconPackManager.openXmlResource(context, packageName, "drawable")
        try {
            // A null parser (no drawable XML) skips the loop, so only the appfilter fallback can
            // fill the result.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "category" -> {
                        // An empty group is dropped, so two category tags in a row keep only the
                        // later title: category A, item x, category B, category C, item y gives
                        // [A: x], [C: y].
                        if (drawables.isNotEmpty()) categories.add(IconCategory(title, drawables))
                        title = parser.getAttributeValue(null, "title") ?: ""
                        drawables = ArrayList()
                    }
                    "item" -> parser.getAttributeValue(null, "drawable")?.let { drawables.add(it) }
                }
            }
        } catch (e: Exception) {
            // A malformed file keeps the groups read so far.
            CrashReporter.logException(e)
        }
        // Closes the last group, which no later category tag closed.
        if (drawables.isNotEmpty()) categories.add(IconCategory(title, drawables))
        // The fallback runs only when the XML gave no items at all, which includes a parse error
        // before the first item.
        if (categories.isEmpty()) {
            val names = appFilter.drawableNames
            if (names.isNotEmpty()) categories.add(IconCategory("", names))
        }
        return categories
    }

    /** The pack's drawable named [name], or null when it has none. */
    fun getDrawable(name: String): Drawable? = IconPack.loadDrawable(context, packageName, name)

    /** The name of the pack's icon for [component], or null when it has none. */
    fun getDrawableName(component: ComponentName): String? = appFilter.getDrawableName(component)
}
