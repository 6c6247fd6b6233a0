/*
 * Collects the icon changes of one edit and applies them later. Callers add an Update per changed
 * item, pairing an app or shortcut with its new stored row. dispatch then runs each update's apply
 * on the main thread and reports all their items as updated through
 * mainViewModel.itemChangeListener.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.nougat_shortcut.ShortcutEntity
import dralalio.launcher.savesystem.sql.app.AppEntity
import dralalio.launcher.util.KotlinUtil

/**
 * The icons changed by one icon edit, stored rows in hand. [dispatch] (on the main thread) gives
 * each item its new row, so that it shows the new icon at once, and tells the item listeners.
 */
class IconUpdateResult(private val mainViewModel: MainViewModel) {

    /** An item whose stored row got a new icon. */
    abstract class Update(val itemInfo: ItemInfo) {
        /** Gives the item its new row. */
        abstract fun apply()
    }

    /**
     * apply does nothing when the item is not an AppItemInfo.
     */
    class AppIconUpdate(itemInfo: ItemInfo, private val appEntity: AppEntity) : Update(itemInfo) {
        override fun apply() {
            (itemInfo as? AppItemInfo)?.update(appEntity)
        }
    }

    /**
     * apply does nothing when the item is not a ShortcutItemInfo.
     */
    class ShortcutIconUpdate(itemInfo: ItemInfo, private val shortcutEntity: ShortcutEntity) : Update(itemInfo) {
        override fun apply() {
            (itemInfo as? ShortcutItemInfo)?.update(shortcutEntity)
        }
    }

    /**
     * Kept in adding order; dispatch reads it without clearing it.
     */
    private val updates = ArrayList<Update>()

    /** Adds an update; the callers pass only invalidate = false (the changed rows are rebound). */
    fun add(update: Update, @Suppress("UNUSED_PARAMETER") invalidate: Boolean = false) {
        updates.add(update)
    }

    fun dispatch() {
        KotlinUtil.checkMainThread()
        // With nothing added, no listener hears anything.
        if (updates.isEmpty()) return
        updates.forEach { it.apply() }
        // Every item is reported as updated, none as added or removed.
        mainViewModel.itemChangeListener.onItemsChanged(emptyList(), updates.map { it.itemInfo }, emptyList())
    }
}
