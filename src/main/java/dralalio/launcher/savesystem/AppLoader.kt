/*
 * Reconciles the App table with the launcher activities installed for the current user, and pushes
 * the result to the in-memory item model. reload launches reloadApps on the view model's scope.
 * reloadApps runs syncApps on the IO scope, where all database writes and itemInfoManager updates
 * happen. Back on the caller's context, it removes deleted items from the feed and notifies the
 * item change listener. Rows of other users are never read or touched, because stored is filtered
 * by the current user's serial number.
 */
package dralalio.launcher.savesystem

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.app.AppEntity
import dralalio.launcher.util.KotlinUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppItemInfo
import unnamed.ItemInfo
import unnamed.SearchHelper

/**
 * Keeps the App table and the loaded app items in step with the launcher activities LauncherApps
 * reports for the current user: new apps are stored (icon bytes through AppIconSaver) and added,
 * changed ones (label or version) are updated, uninstalled ones are deleted and removed from the
 * feed; then the item listeners are told.
 */
class AppLoader(private val mainViewModel: MainViewModel) {

    class Changes(val added: List<ItemInfo>, val updated: List<ItemInfo>, val removed: List<ItemInfo>) {
        /**
         * True only when no app was added, updated or removed, in which case nothing is notified.
         */
        val isEmpty get() = added.isEmpty() && updated.isEmpty() && removed.isEmpty()
    }

    /** Starts [reloadApps] on the view model's scope. */
    fun reload(): Job = mainViewModel.launch { reloadApps() }

    /**
     * Compares the installed apps with the stored ones (on the IO dispatcher) and tells the item
     * listeners what changed; [icons] also makes the icons of all apps anew but the custom ones
     * (USE_ROUND_ICONS changed). Does nothing before the database is ready.
     */
    suspend fun reloadApps(icons: Boolean = false) {
        // Before the database is ready, nothing is synced or notified.
        if (!mainViewModel.startupManager.isDatabaseReady) return
        val changes = withContext(KotlinUtil.ioScope) { syncApps(icons) }
        if (!changes.isEmpty) {
            // Removed items leave the feed before the listeners hear of the change.
            mainViewModel.feedManager.removeItems(changes.removed)
            mainViewModel.itemChangeListener.onItemsChanged(changes.added, changes.updated, changes.removed)
        }
    }

    /**
     * Synchronized, so two overlapping reloads on the IO pool cannot both see the same app as new
     * and insert it twice.
     */
    @Synchronized
    private fun syncApps(icons: Boolean): Changes {
        val appDao = mainViewModel.database.appDao()
        val itemInfoManager = mainViewModel.itemInfoManager
        val users = mainViewModel.userManager
        val user = users.currentUser
        val serial = users.getSerialNumber(user)
        val now = System.currentTimeMillis()

        // Rows are keyed by package and class, e.g. (pkg, pkg.Main), and rows of other user
        // serials are left out.
        val stored = appDao.all.filter { it.user == serial }.associateBy { it.packageName to it.className }
        val installed = mainViewModel.launcherApps.getActivityList(user)
        val installedKeys = HashSet<Pair<String, String>>()

        val added = ArrayList<ItemInfo>()
        val updated = ArrayList<ItemInfo>()
        val removed = ArrayList<ItemInfo>()

        for (info in installed) {
            val key = info.componentName.packageName to info.componentName.className
            // An activity reported twice is handled only once, and the set also records which
            // stored rows are still installed.
            if (!installedKeys.add(key)) continue
            val entity = stored[key]
            if (entity == null) {
                val newEntity = createEntity(info, serial, now)
                // The id generated by the insert replaces the placeholder 0 before the item is
                // built from the entity.
                newEntity.id = appDao.insert(newEntity).toInt()
                val itemInfo = AppItemInfo(mainViewModel, newEntity)
                itemInfoManager.addAppItemInfo(itemInfo)
                added += itemInfo
            } else if (updateEntity(info, entity, now, icons)) {
                appDao.update(entity)
                // An updated row without a loaded item is still saved, but it is not reported as
                // updated.
                itemInfoManager.getAppItemInfo(entity.id)?.let {
                    it.update(entity)
                    updated += it
                }
            }
        }
        for ((key, entity) in stored) {
            if (key in installedKeys) continue
            appDao.delete(entity)
            // The item is looked up before it is removed from itemInfoManager, so the listeners
            // still receive it.
            itemInfoManager.getAppItemInfo(entity.id)?.let { removed += it }
            itemInfoManager.removeAppItemInfo(entity.id)
        }
        val changes = Changes(added, updated, removed)
        // Any change invalidates itemInfoManager's sorted items.
        if (!changes.isEmpty) itemInfoManager.invalidateSortedItems()
        return changes
    }

    private fun createEntity(info: LauncherActivityInfo, serial: Long, now: Long): AppEntity {
        val label = labelOf(info)
        val packageName = info.componentName.packageName
        val entity = AppEntity(
                icon = ByteArray(0),
                label = label,
                normalizedLabel = normalize(label),
                id = 0,
                packageName = packageName,
                className = info.componentName.className,
                user = serial,
                flags = 0,
                iconColor = 0,
                versionCode = KotlinUtil.getVersionCode(mainViewModel.context.packageManager, packageName),
                installTime = info.firstInstallTime,
                addedToDbDate = now,
                lastUpdatedDate = now,
                usage = 0,
                rank = 0,
                storeCat = 0,
                categories = info.applicationInfo?.category ?: ApplicationInfo.CATEGORY_UNDEFINED)
        // The empty icon placeholder is replaced by the app's own icon, and the last-updated time
        // is set again.
        AppIconSaver(mainViewModel).save(info, entity, null)
        return entity
    }

    /**
     * Takes a changed label or version into [entity]; a new version (or [remakeIcon]) also brings
     * the app's new icon unless the user chose a custom one. Returns whether anything changed.
     */
    private fun updateEntity(info: LauncherActivityInfo, entity: AppEntity, now: Long, remakeIcon: Boolean): Boolean {
        val label = labelOf(info)
        val versionCode = KotlinUtil.getVersionCode(mainViewModel.context.packageManager, entity.packageName)
        // E.g. with the same label, the same normalized label and version 12 both stored and
        // installed, nothing changes and false is returned; a label that differs only in its
        // normalization still counts as changed.
        if (!remakeIcon && label == entity.label && normalize(label) == entity.normalizedLabel && versionCode == entity.versionCode) return false
        entity.label = label
        entity.normalizedLabel = normalize(label)
        if (versionCode != entity.versionCode || remakeIcon) {
            entity.versionCode = versionCode
            // A custom icon survives both a version update and a forced remake.
            if (!entity.hasCustomIcon()) AppIconSaver(mainViewModel).save(info, entity, null)
        }
        entity.lastUpdatedDate = now
        return true
    }

    /**
     * The activity's own label, trimmed; when it has none, LauncherApps' label (the app's label,
     * else the package name).
     */
    private fun labelOf(info: LauncherActivityInfo): String =
            info.activityInfo.loadLabel(mainViewModel.context.packageManager).toString().trim()
                    .ifEmpty { info.label.toString() }

    /**
     * Created once per loader and shared by every normalize call.
     */
    private val searchHelper = SearchHelper(mainViewModel)

    /** The label as it is sorted, sectioned and searched: SearchHelper's rule, as queries are. */
    private fun normalize(label: String): String = searchHelper.normalize(label, false)
}
