/*
 * Keeps the launcher's in-memory catalogue of apps, shortcuts and widgets, loaded from the
 * database and looked up by usage records that carry a type code and an id. loadItems fills the
 * three stores first and then resolves each dynamic feed section and the header through
 * findItemInfo, so the stores must exist before any lookup; the other public methods, apart from
 * isLoaded and invalidateSortedItems, read a lateinit store and throw if called before loading.
 * Apps sit in an array indexed by id, while shortcuts and widgets sit in lists searched by id.
 * Public methods synchronize on the instance, and the list getters hand out copies.
 */
package dralalio.launcher.savesystem

import android.annotation.SuppressLint
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.SwitchCaseException
import unnamed.AppItemInfo
import unnamed.CrashReporter
import unnamed.FeedManager
import unnamed.ItemInfo
import unnamed.Log
import unnamed.ShortcutItemInfo
import unnamed.WidgetItemInfo
import java.util.Collections

class ItemInfoManager {

    /**
     * Slot i holds the app whose id is i; null marks a removed or never-loaded id.
     */
    private lateinit var appItemInfoArray: Array<AppItemInfo?>
    private lateinit var shortcutInfoList: MutableList<ShortcutItemInfo>
    private lateinit var widgetItemInfoList: MutableList<WidgetItemInfo>
    /**
     * Cached merge of apps and shortcuts built by getSortedItems; it stays until
     * invalidateSortedItems runs, since none of the add or remove methods here clear it.
     */
    private var sortedItems: List<ItemInfo>? = null
    private val itemComparator = ItemOrderComparator

    // usage type: 0 = app, 1 = widget, 2 = shortcut
    @SuppressLint("SwitchIntDef")
    private fun findItemInfo(usage: UsageRecord): ItemInfo? {
        return when (usage.type) {
            0 -> getAppItemInfo(usage.id)
            1 -> findWidgetItemInfo(usage.id)
            2 -> getShortcutInfo(usage.id)
            else -> throw SwitchCaseException(usage.type)
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun removeItemInfo(usage: UsageRecord) {
        when (usage.type) {
            0 -> removeAppItemInfo(usage.id)
            1 -> removeWidgetItemInfos(usage.id)
            2 -> removeShortcutInfos(usage.id)
            else -> throw SwitchCaseException(usage.type)
        }
    }

    private fun findAppItemInfo(id: Int): AppItemInfo? {
        // Ids at or beyond the array length return null rather than throwing, so stale usage
        // records simply fail to resolve.
        if (id < appItemInfoArray.size) return appItemInfoArray[id]
        return null
    }

    @Synchronized
    private fun findWidgetItemInfo(id: Int): WidgetItemInfo? {
        return widgetItemInfoList.firstOrNull { it.infoID.id == id }
    }

    @Synchronized
    fun getItemInfo(usage: UsageRecord): ItemInfo? {
        return findItemInfo(usage)
    }

    @Synchronized
    fun loadItems(mainViewModel: MainViewModel) {
        val dataBase = mainViewModel.database
        val appDao = dataBase.appDao()
        // Sized to the highest stored id plus one so each id maps straight to a slot; an empty
        // table gives a null maxIndex and an array of size one.
        appItemInfoArray = arrayOfNulls((appDao.maxIndex ?: 0) + 1)
        appDao.all.forEach { appItemInfoArray[it.id] = AppItemInfo(mainViewModel, it) }

        val shortcutDao = dataBase.shortcutDao()
        shortcutInfoList = shortcutDao.all.map {
            ShortcutItemInfo(mainViewModel, it)
        }.toMutableList()

        val widgetDao = dataBase.widgetDao()
        widgetItemInfoList = widgetDao.all.map {
            WidgetItemInfo(mainViewModel, it)
        }.toMutableList()

        // Feed sections are resolved only after all three stores are filled, because findItemInfo
        // reads them.
        val feedManager = mainViewModel.feedManager
        for (section in feedManager.sections) {
            if (section != null && section.isDynamic) {
                val allSectionUsage = dataBase.feedDao().getRecords(section.id, 0)
                val items = ArrayList<ItemInfo>(allSectionUsage.size) // Init with max possible size
                for (usage in allSectionUsage) {
                    val itemInfo = findItemInfo(usage)
                    if (itemInfo != null) {
                        items += itemInfo
                    } else {
                        // Records whose item no longer exists are logged and dropped, so a section
                        // can end up with fewer items than records.
                        Log.warn("Throwing away: $usage from feed ${section.name}")
                    }
                }
                section.items = items
            }
        }

        val header = feedManager.header
        // only select first entry here, header can only contain one item
        val headerItem = dataBase.feedDao().getRecords(FeedManager.HEADER_ID, 0).firstOrNull()
        // A missing record and an unresolved one both leave the header item null.
        header.item = headerItem?.let { findItemInfo(it) }
    }

    @Synchronized
    fun removeWidgetItemInfos(id: Int) {
        // Builds a new list instead of removing in place, dropping every widget with that id.
        widgetItemInfoList = widgetItemInfoList.filter { it.infoID.id != id }.toMutableList()
    }

    @Synchronized
    fun getAppItemInfo(id: Int): AppItemInfo? {
        return findAppItemInfo(id)
    }

    @Synchronized
    fun addItemInfo(itemInfo: ItemInfo) {
        // The item type uses the same codes as usage types. Widgets (1) are not accepted here and
        // throw.
        val itemType = itemInfo.getItemType()
        when (itemType) {
            0 -> addAppItemInfo(itemInfo as AppItemInfo)
            2 -> addShortcutInfo(itemInfo as ShortcutItemInfo)
            else -> throw SwitchCaseException(itemType)
        }
    }

    @Synchronized
    fun removeAppItemInfo(id: Int) {
        if (id < appItemInfoArray.size) {
            appItemInfoArray[id] = null
        }
    }

    @Synchronized
    fun removeShortcutInfos(id: Int) {
        // Removes every shortcut with that id, not only the first.
        shortcutInfoList.removeAll { it.infoID.id == id }
    }

    @Synchronized
    fun addAppItemInfo(itemInfo: AppItemInfo) {
        val id = itemInfo.infoID.id
        if (id >= appItemInfoArray.size) {
            // grow the array so the id fits, with some spare room
            val oldSize = appItemInfoArray.size
            // New length is id + 11: for size 5 and id 7 it becomes 5 + 3 + 10 = 18, and copyOf
            // pads the new slots with null.
            appItemInfoArray = appItemInfoArray.copyOf(oldSize + (id - oldSize + 1) + 10)
        }
        appItemInfoArray[id] = itemInfo
    }

    @Synchronized fun invalidateSortedItems() { sortedItems = null }

    /** True once loadItems has run. */
    @Synchronized fun isLoaded() = ::appItemInfoArray.isInitialized

    @Synchronized
    fun getShortcutInfos(): List<ShortcutItemInfo> {
        // Returns a copy so callers can iterate while other threads add or remove.
        return ArrayList(shortcutInfoList)
    }

    @Synchronized
    fun getWidgetItemInfos(): List<WidgetItemInfo> {
        return ArrayList(widgetItemInfoList)
    }

    @Synchronized
    fun addShortcutInfo(itemInfo: ShortcutItemInfo) {
        // The binary search assumes shortcutInfoList is ordered by ascending id, the order the
        // comparator defines; a negative result means the id is absent and encodes the insertion
        // point as -(point) - 1.
        val pos = Collections.binarySearch(shortcutInfoList, itemInfo, itemComparator)
        if (pos < 0) {
            shortcutInfoList.add(KotlinUtil.toNonNegative(pos), itemInfo)
        } else {
            // An equal id means a shortcut already holds that place; it is reported and then
            // replaced rather than duplicated.
            CrashReporter.report(RuntimeException("Shortcut inserted, but overwritten: ${itemInfo.describe()}"))
            shortcutInfoList[pos] = itemInfo
        }
    }

    @Synchronized
    fun getAppItemInfos(): List<AppItemInfo> {
        // Null slots are skipped, so apps come out in ascending id order.
        return appItemInfoArray.filterNotNullTo(ArrayList<AppItemInfo>(appItemInfoArray.size))
    }

    @Synchronized
    fun getSortedItems(mainViewModel: MainViewModel): List<ItemInfo> {
        // Returns the cached list as is; later changes to the stores only show after
        // invalidateSortedItems.
        if (sortedItems != null) return sortedItems!!
        val sortedAppItems = getAppItemInfos()
        val sortedShortcuts = getShortcutInfos()

        val result = ArrayList<ItemInfo>(sortedAppItems.size + sortedShortcuts.size)
        result += sortedAppItems
        result += sortedShortcuts
        // Final order comes from ItemInfo.getComparator, not from the id comparator used for
        // shortcut insertion.
        result.sortWith(ItemInfo.getComparator(mainViewModel))

        sortedItems = result
        return result
    }

    @Synchronized
    fun getShortcutInfo(id: Int): ShortcutItemInfo? {
        return shortcutInfoList.firstOrNull { it.infoID.id == id }
    }

    @Synchronized
    fun getItemInfos(infoIDList: List<UsageRecord>): List<ItemInfo> {
        // Records that resolve to nothing are left out, so the result can be shorter than the
        // input.
        return infoIDList.mapNotNull { findItemInfo(it) }
    }

    @Synchronized
    fun removeItem(usage: UsageRecord) {
        removeItemInfo(usage)
    }

    @Synchronized
    fun getAppItemInfoArray(): Array<AppItemInfo?> {
        // Shallow copy: the array is new but the AppItemInfo objects are shared.
        return appItemInfoArray.copyOf()
    }

    @Synchronized
    fun removeItemInfos(infoIDList: List<UsageRecord>) {
        infoIDList.forEach { removeItemInfo(it) }
    }

    private object ItemOrderComparator : Comparator<ItemInfo> {
        override fun compare(o1: ItemInfo, o2: ItemInfo): Int {
            // Orders by ascending id; only the sign of the difference matters.
            return o1.infoID.id - o2.infoID.id
        }
    }
}
