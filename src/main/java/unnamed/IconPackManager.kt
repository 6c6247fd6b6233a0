package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Xml
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.AppIconSaver
import dralalio.launcher.savesystem.ShortcutIconSaver
import dralalio.launcher.util.DialogUtil
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.SwitchCaseException
import java.io.IOException
import java.util.Comparator
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * A class which handles everything about using external icon packs.
 */
class IconPackManager(
    private val mainViewModel: MainViewModel
) : ItemListener, CoroutineScope {

    /**
     * Coroutines from launch start on the main thread; setCustomIcon moves the database and file
     * work onto KotlinUtil.ioScope itself.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    private val context = mainViewModel.context

    /**
     * The package name of the currently selected icon pack
     */
    private val iconPackPackage: String?
        get() = mainViewModel.prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)

    /**
     * The name of the currently selected icon pack
     */
    val iconPackLabel: String
        get() = mainViewModel.prefs.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)
            ?: context.getString(R.string.icon_pack_none)

    /**
     * The currently selected icon pack
     */
    private var iconPack: IconPack? = null

    private var iconPackLoaded = false

    /**
     * Cached icon categories of the selected icon pack
     */
    private var iconCategories: List<IconCategory>? = null

    /**
     * A list of all the found packages using a launch intent from the system
     */
    private var installedIconPacks: List<IconPackEntry> = emptyList()

    /**
     * Each instance registers here. isItemSupported reports false for every position, and the
     * per-position callbacks throw if they are ever invoked.
     */
    init {
        mainViewModel.itemListeners.add(this)
    }

    fun clearIconCategories() {
        iconCategories = null
    }

    // Synchronized: item images load on several IO threads at once, and none may see the flag set
    // before the pack is parsed.
    @Synchronized
    fun getIconPack(): IconPack? {
        // The flag is set before parsing, so a failed parse is not retried on every call. iconPack
        // stays null until setIconPack resets the flag.
        if (!iconPackLoaded) {
            iconPackLoaded = true
            // With no selected package this returns null without querying the package manager.
            iconPack = iconPackPackage?.let {
                try {
                    // Any exception, such as an uninstalled package or malformed XML, leaves the
                    // pack null.
                    parseAppFilter(context, it)
                } catch (e: Exception) {
                    null
                }
            }
        }

        return iconPack
    }

    override fun onItemInserted(position: Int, itemInfo: ItemInfo) {
        throw UnsupportedOperationException()
    }

    override fun onItemUpdated(position: Int, itemInfo: ItemInfo) {
        throw UnsupportedOperationException()
    }

    override fun onItemsReplaced(position: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) {
        throw UnsupportedOperationException()
    }

    override fun onItemsChanged(
        addedItemInfoList: List<ItemInfo>,
        updatedItemInfoList: List<ItemInfo>,
        removedItemInfoList: List<ItemInfo>
    ) {
        // Ensure current icon pack is still installed
        if (removedItemInfoList.isNotEmpty()) {
            handleRemovedItems(removedItemInfoList)
        }
    }

    override fun isItemSupported(position: Int) = false

    /**
     * Returns the cached icon categories for a [IconPackSource].
     *
     * @param iconPackSource The object that stores the icon information
     * @return The cached categories, or null if the icon pack isn't the selected one or nothing is cached
     */
    fun getCachedIconCategories(iconPackSource: IconPackSource): List<IconCategory>? {
        // The cache only serves the selected pack; any other package always gets null, even if
        // categories were loaded for it.
        return if (iconPackPackage == iconPackSource.packageName) {
            iconCategories
        } else null
    }

    /**
     * Store icon categories in the cache if the icon pack is the selected one.
     *
     * @param iconPackSource The object that stores the icon information
     * @param cachedIconCategories The loaded list of categories
     */
    fun setCachedIconCategories(iconPackSource: IconPackSource, cachedIconCategories: List<IconCategory>) {
        // Categories for a pack that isn't selected are discarded, not cached.
        if (iconPackPackage == iconPackSource.packageName) {
            iconCategories = cachedIconCategories
        }
    }

    /**
     * Select an icon pack to produce icons with.
     *
     * @param packageName The package name of the icon pack
     * @param packageLabel The display name of the icon pack
     */
    @Synchronized
    fun setIconPack(packageName: String?, packageLabel: String?) {
        // The next getIconPack call will parse the new package. The iconPack field keeps the
        // previous pack until that call.
        iconPackLoaded = false
        // Passing null to putString removes the key, so after a reset iconPackPackage reads null
        // and iconPackLabel falls back to the "none" string.
        mainViewModel.prefs.edit()
            .putString("dralalio.launcher.key.ICON_PACK_PACKAGE", packageName)
            .putString("dralalio.launcher.key.ICON_PACK_LABEL", packageLabel)
            .apply()
        // Cached categories belonged to the previous pack.
        clearIconCategories()
    }

    private fun handleRemovedItems(removedItems: List<ItemInfo>) {
        // This uses the loaded pack, so if getIconPack has not run since the last selection,
        // nothing is cleared here.
        iconPack?.let { iconPack ->
            val removedPackage = removedItems.firstOrNull {
                // Only app items are matched, by package name alone; a removal for any user clears
                // the selection.
                it is AppItemInfo && it.packageUser.packageName == iconPack.packageName
            }
            if (removedPackage != null) {
                setIconPack(null, null)
                ScreenNavigator(mainViewModel, ScreenNavigator.REFRESH_ICONS)
            }
        }
    }

    /**
     * Provides a dialog to pick the icon pack.
     */
    fun pickIconPack(activity: Activity) {
        val iconPacks = loadIconPacks(refresh = true)
        val pkg = iconPackPackage
        // A stored selection that no longer appears among installed packs is logged and cleared
        // before the dialog is shown.
        if (pkg != null && iconPacks.none { it.packageName == pkg }) {
            CrashReporter.logException(RuntimeException("Selected icon pack not found!"))
            setIconPack(null, null)
            ScreenNavigator(mainViewModel, ScreenNavigator.REFRESH_ICONS)
        }

        // With no packs installed, an explanatory dialog replaces an empty picker.
        if (iconPacks.isEmpty()) {
            DialogUtil.showNoIconPackDialog(mainViewModel, activity)
        } else {
            DialogUtil.showIconPackPicker(mainViewModel, activity, iconPacks, pkg)
        }
    }

    /**
     * Provides a dialog to pick the icon pack for item.
     */
    fun pickIconPackForItem(activity: Activity, itemInfo: ItemInfo) {
        val iconPacks = loadIconPacks(refresh = true)
        val pkg = iconPackPackage
        if (pkg != null && iconPacks.none { it.packageName == pkg }) {
            CrashReporter.logException(RuntimeException("Selected icon pack not found!"))
            setIconPack(null, null)
            ScreenNavigator(mainViewModel, ScreenNavigator.REFRESH_ICONS)
        }

        if (iconPacks.isEmpty()) {
            DialogUtil.showNoIconPackDialog(mainViewModel, activity)
        } else {
            DialogUtil.showEditIconDialog(mainViewModel, activity, iconPacks, pkg, itemInfo)
        }
    }

    /**
     * Retrieve a list of all available icon packs using the icon pack launcher intents.
     * Results are cached, so subsequent calls should be faster.
     *
     * @param refresh Whether the cache should be refreshed
     * @return A List of IconPackEntry objects
     */
    private fun loadIconPacks(refresh: Boolean): List<IconPackEntry> {
        // An empty cache always triggers a query, so with no packs installed every call queries
        // the package manager again.
        if (installedIconPacks.isEmpty() || refresh) {
            val packs = ArrayList<IconPackEntry>()
            val pm = context.packageManager

            val resolveInfos: MutableList<ResolveInfo> = ArrayList()
            // Each launcher action is queried separately and the results are appended in order.
            for (action in context.resources.getStringArray(R.array.icon_pack_launchers)) {
                resolveInfos.addAll(pm.queryIntentActivities(Intent(action), PackageManager.GET_META_DATA))
            }

            for (resolveInfo in resolveInfos) {
                val pkgName = resolveInfo.activityInfo.packageName
                try {
                    // The package can disappear between the query and this lookup. It is then
                    // logged and skipped.
                    val appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA)
                    val label = pm.getApplicationLabel(appInfo)
                    // Packs with an empty label are left out of the list.
                    if (!TextUtils.isEmpty(label)) {
                        packs.add(IconPackEntry(pkgName, label.toString()))
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    CrashReporter.logException(e)
                }

            }
            packs.sortWith(LabelComparator.LABEL_ORDER)
            installedIconPacks = packs
        }
        return installedIconPacks
    }

    /**
     * Reset icon to default/system icon
     */
    fun resetIcon(itemInfo: ItemInfo) {
        setCustomIcon(itemInfo, null)
    }

    /**
     * Handle custom icon setting from application
     */
    fun setCustomIcon(itemInfo: ItemInfo, drawable: Drawable?) {
        // The withContext block returns the result to the main thread, where dispatch() runs.
        launch {
            withContext(KotlinUtil.ioScope) {
                val result = IconUpdateResult(mainViewModel)
                when (itemInfo) {
                    is AppItemInfo -> {
                        val appDao = mainViewModel.database.appDao()
                        val appIconSaver = AppIconSaver(mainViewModel)

                        val activityInfo = mainViewModel.launcherApps.getActivityInfo(itemInfo.componentKey)
                        if (activityInfo != null) {
                            try {
                                val appEntity = appDao.findApp(itemInfo.infoID.id)
                                // Items without a stored entity are left unchanged and add nothing
                                // to the result.
                                if (appEntity != null) {
                                    // resetIcon reaches this call with a null drawable.
                                    appIconSaver.save(activityInfo, appEntity, drawable)
                                    appDao.update(appEntity)
                                    result.add(IconUpdateResult.AppIconUpdate(itemInfo, appEntity), invalidate = false)
                                }
                            } catch (e: Exception) {
                                CrashReporter.logException(e)
                            }
                        }
                    }
                    is ShortcutItemInfo -> {
                        val shortcutDao = mainViewModel.database.shortcutDao()

                        val packageUser = itemInfo.packageUser
                        try {
                            val shortcutEntity = shortcutDao.findShortcut(itemInfo.infoID.id)
                            if (shortcutEntity != null) {
                                // A null drawable gives a null bitmap, which is how resetIcon
                                // clears a shortcut's custom icon.
                                val iconBitmap = drawable?.let {
                                    IconBitmapFactory.createBitmap(mainViewModel.iconSizeManager, it, packageUser.user)
                                }
                                ShortcutIconSaver.save(shortcutEntity, iconBitmap)
                                shortcutDao.update(shortcutEntity)
                                result.add(IconUpdateResult.ShortcutIconUpdate(itemInfo, shortcutEntity), invalidate = false)
                            }
                        } catch (e: Exception) {
                            CrashReporter.logException(e)
                        }
                    }
                    else -> throw SwitchCaseException(itemInfo.toString())
                }

                // The result is dispatched even when nothing was added, for example when the
                // entity lookup failed.
                result
            }.dispatch()
        }
    }

    /**
     * Handle custom icon setting from icon pack
     */
    fun applyIconPack(itemInfo: ItemInfo, iconPackSource: IconPackSource) {
        mainViewModel.screenManager.runAction(ApplyIconPackAction(mainViewModel, iconPackSource, itemInfo), true)
    }

    companion object {
        /**
         * If the resource can't be opened, the pack is built with an empty component map, no
         * back/upon/mask images and a scale of 1.0.
         */
        fun parseAppFilter(context: Context, iconPkg: String): IconPack {
            val parser = openXmlResource(context, iconPkg, "appfilter")
            var iconBack: String? = null
            var iconUpon: String? = null
            var iconMask: String? = null
            var scaleFactor = 1.0f
            val components = ArrayMap<String, String>()

            // A null parser ends the loop before the first iteration.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                val name = parser.name ?: continue
                // Each tag is handled on its own. A bad tag, such as a scale with no factor or a
                // non-numeric factor, is logged and skipped, and parsing continues.
                try {
                    when (name) {
                        "iconback" -> {
                            iconBack = readIconAttribute(parser)
                        }
                        "iconupon" -> {
                            iconUpon = readIconAttribute(parser)
                        }
                        "iconmask" -> {
                            iconMask = readIconAttribute(parser)
                        }
                        "scale" -> {
                            // A later scale tag overrides an earlier one.
                            scaleFactor = parser.getAttributeValue(null, "factor").toFloat()
                        }
                        "item" -> {
                            val component = parser.getAttributeValue(null, "component")
                            val drawable = parser.getAttributeValue(null, "drawable")
                            // Items missing either attribute are ignored.
                            if (drawable != null && component != null) {
                                // For duplicate components the last drawable wins.
                                components[component] = drawable
                            }
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.logException(e)
                }
            }

            return IconPack(context, iconPkg, components, iconBack, iconUpon, iconMask, scaleFactor)
        }

        private fun readIconAttribute(parser: XmlPullParser): String? {
            // The first attribute present, in the order img, img0, img1, img2, img3, is used; the
            // rest are ignored.
            var icon = parser.getAttributeValue(null, "img")
            if (icon == null) {
                icon = parser.getAttributeValue(null, "img0")
            }
            if (icon == null) {
                icon = parser.getAttributeValue(null, "img1")
            }
            if (icon == null) {
                icon = parser.getAttributeValue(null, "img2")
            }
            if (icon == null) {
                icon = parser.getAttributeValue(null, "img3")
            }
            return icon
        }

        /**
         * Open xml resource of icon pack
         *
         * @param context from a valid [Activity] or [Context]
         * @param packageName name of the icon pack application
         * @param resourceName name of the xml resource to read
         * @return [XmlPullParser] or null, if error occurred
         */
        fun openXmlResource(context: Context, packageName: String, resourceName: String): XmlPullParser? {
            try {
                val resources = context.packageManager.getResourcesForApplication(packageName)
                val resId = resources.getIdentifier(resourceName, "xml", packageName)

                // getIdentifier returns 0 when no such xml resource exists, which leads to the
                // assets fallback.
                if (resId != 0) {
                    // This is an icon pack with `resourceName` xml file in the res dir
                    return context.packageManager.getXml(packageName, resId, null)
                }

                // try to open the assets/<resourceName> file
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                // A missing asset throws IOException, which is logged, and null is returned.
                val input = resources.assets.open("$resourceName.xml")
                // The asset file is decoded as UTF-8.
                parser.setInput(input, Charsets.UTF_8.name())
                return parser
            } catch (ignored: PackageManager.NameNotFoundException) {
                // icon pack or resource are missing, just silently return the null parser
            } catch (e: IOException) {
                CrashReporter.logException(e)
            } catch (e: XmlPullParserException) {
                CrashReporter.logException(e)
            }

            return null
        }
    }

    private class LabelComparator : Comparator<IconPackEntry> {
        override fun compare(first: IconPackEntry, second: IconPackEntry): Int {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return first.label.compareTo(second.label)
        }

        companion object {
            val LABEL_ORDER = LabelComparator()
        }
    }
}
