/*
 * open starts an item according to its kind and records the launch only when the start threw none
 * of the caught exceptions. Each handled failure shows a message through CrashReporter and returns
 * before recording, so a failed start adds no usage. Recording inserts an OcEntity on the IO scope
 * with the current time, the item's infoID and FLAG_LAUNCH, so the caller does not wait on the
 * database. A failed insert is reported, not thrown.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.launch
import dralalio.launcher.util.KotlinUtil

/**
 * Starts what an item stands for and records the launch as an Oc row (the usage that
 * UpdateUsageRankingTask ranks): an app's launcher activity, a shortcut through LauncherApps, and
 * for anything else its package's launch activity.
 */
class ItemOpener(private val mainViewModel: MainViewModel) {
    private val context get() = mainViewModel.context

    fun open(itemInfo: ItemInfo, screenItem: ScreenItem?) {
        try {
            when (itemInfo) {
                is AppItemInfo -> startApp(itemInfo)
                is ShortcutItemInfo -> mainViewModel.launcherApps.launcherApps.startShortcut(
                        itemInfo.entity.packageName, itemInfo.entity.shortcutId, null, null, itemInfo.packageUser.user)
                else -> {
                    // A package without a launch intent becomes an ActivityNotFoundException, so
                    // it gets the same message as a missing activity.
                    val intent = context.packageManager.getLaunchIntentForPackage(itemInfo.packageUser.packageName)
                            ?: throw ActivityNotFoundException(itemInfo.packageUser.packageName)
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(context)
            return
        } catch (e: SecurityException) {
            CrashReporter.showAndLog(context, e)
            return
        } catch (e: IllegalStateException) {
            // LauncherApps refuses shortcuts of a locked user or without host permission.
            CrashReporter.showAndLog(context, e)
            return
        }
        recordLaunch(itemInfo)
    }

    private fun startApp(itemInfo: AppItemInfo) {
        val key = itemInfo.componentKey
        // Apps of the current user start through an explicit launcher intent; apps of other users
        // go through LauncherApps, which can start activities in other profiles.
        if (key.user == mainViewModel.userManager.currentUser) {
            context.startActivity(Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(key.componentName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        } else {
            mainViewModel.launcherApps.launcherApps.startMainActivity(key.componentName, key.user, null, null)
        }
    }

    private fun recordLaunch(itemInfo: ItemInfo) {
        // The timestamp is taken when the start succeeded, not when the row is written.
        val record = OcEntity(System.currentTimeMillis(), itemInfo.infoID, FLAG_LAUNCH)
        mainViewModel.launch(KotlinUtil.ioScope) {
            try {
                mainViewModel.database.ocDao().insert(record)
            } catch (e: Exception) {
                ExceptionHandler.report(e)
            }
        }
    }

    companion object {
        /** The flags of a launch record, as the migration gives the old ones. */
        const val FLAG_LAUNCH = 1L
    }
}
