/*
 * Scores recent use of apps and shortcuts, saves each item's usage level and publishes a most-used
 * list. Construction starts the work: a coroutine on the Main dispatcher runs computeRanking on
 * KotlinUtil.ioScope. Unless the result is marked failed, it then sets the usage section level,
 * fills the mostUsed list and calls update. computeRanking plays back 30 days of launch records
 * into AppUsage objects. Each object adds to its own score and to the shared totalUsage. The
 * inclusion threshold is derived from totalUsage, so every record must be counted before any item
 * is filtered.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.KotlinUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class UpdateUsageRankingTask(val mainViewModel: MainViewModel): CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main
    private var totalUsage = 0F
    private var windowStart: Long = 0
    /**
     * Read once, when the task is constructed.
     */
    private val limitMostUsed = mainViewModel.prefs.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)
    private var minUsageScore = 0F
    private val usageStore = UsageStore()

    init {
        launch {
            val result = withContext(KotlinUtil.ioScope) {
                computeRanking()
            }
            if (!result.failed) {
                mainViewModel.homeModel.usageSection().level.set(result.level)
                mainViewModel.itemLists.mostUsed().setItems(result.mostUsedApps)
                mainViewModel.itemLists.update()
            }
        }
    }

    fun computeRanking(): UsageRankingResult {
        Log.debug("doInBackground")

        val itemInfoManager = mainViewModel.itemInfoManager
        val dataBase = mainViewModel.database

        val apps = itemInfoManager.getAppItemInfoArray()
        // Slots line up with apps by index; positions holding null apps stay null.
        val appsUsage = arrayOfNulls<AppUsage>(apps.size)
        for (i in apps.indices) {
            val appItemInfo = apps[i]
            if (appItemInfo != null) {
                appsUsage[i] = AppUsage(appItemInfo)
            }
        }

        val shortcuts = itemInfoManager.getShortcutInfos()
        val shortcutsUsage = shortcuts.map { AppUsage(it) }

        val time = System.currentTimeMillis()

        // the usage window covers the last 30 days
        windowStart = time - 2592000000L

        dataBase.ocDao().getInRange(windowStart, time)
            .forEach { record ->
                val item = record.infoID
                val itemId = item.id

                // type 0 is an app, type 2 a shortcut
                val appUsage: AppUsage? = when (item.type) {
                    0 -> {
                        // An app's id is used directly as its index in appsUsage; ids past the end
                        // give null and the record is dropped.
                        if (itemId < appsUsage.size) appsUsage[itemId] else null
                    }
                    2 -> {
                        // Linear search through the shortcuts for every shortcut record.
                        shortcutsUsage.firstOrNull {
                            it.itemInfo.infoID.id == itemId
                        }
                    }
                    else -> null
                }
                // Records with no matching item are ignored.
                appUsage?.recordUsage(record.date)
            }

        val mostRunApps = mutableListOf<AppUsage>()

        // The threshold is a fraction of all usage: with totalUsage 40 it is 1.4, or 4.8 when
        // limitMostUsed is set.
        minUsageScore = if (limitMostUsed) 0.12f else 0.035f
        minUsageScore *= totalUsage

        for (appUsage in appsUsage) {
            if (appUsage != null) {
                // The level is set on every item, including those left out of the list.
                appUsage.updateLevel()
                if (meetsThreshold(appUsage)) {
                    mostRunApps.add(appUsage)
                }
            }
        }

        for (shortcutInfoUsage in shortcutsUsage) {
            shortcutInfoUsage.updateLevel()
            if (meetsThreshold(shortcutInfoUsage)) {
                mostRunApps.add(shortcutInfoUsage)
            }
        }

        // Sort is stable, so on equal levels apps stay ahead of shortcuts.
        mostRunApps.sortWith(LaunchCountComparator)

        val mostUsedItems = mostRunApps.mapTo(ArrayList(mostRunApps.size)) { it.itemInfo }
        val itemsToRemove = mainViewModel.itemLists.pinned().items()
        // Pinned items are removed using ItemInfo equality.
        mostUsedItems.removeAll(itemsToRemove)

        // A database failure is reported, and the result is still returned unflagged.
        try {
            dataBase.appDao().updateUsage(appsUsage)
            dataBase.shortcutDao().updateUsage(shortcutsUsage)
        } catch (e: Exception) {
            ExceptionHandler.report(e)
        }

        // Overall level is totalUsage times 128, truncated; 2.5 gives 320.
        return UsageRankingResult(mostUsedItems, scoreToLevel(totalUsage))
    }

    class UsageRankingResult(val mostUsedApps: List<ItemInfo>, val level: Int) {
        var failed = false
            private set

        /**
         * Empty result flagged as failed, so the init block publishes nothing.
         */
        constructor() : this(emptyList(), 0) {
            failed = true
        }
    }

    private fun usageWeight(time: Long): Double {
        // Weight runs from 0 at windowStart to 1 now; a record 15 days old weighs 0.5.
        return (time - windowStart).toDouble() / 2592000000L
    }

    private fun meetsThreshold(d: AppUsage): Boolean {
        // Needs both enough score and at least 3 counted launches.
        return d.usageScore >= minUsageScore && d.launchCount >= 3f
    }

    inner class AppUsage(val itemInfo: ItemInfo) {

        var usageScore = 0f
            private set
        var usageLevel = 0
            private set
        var launchCount = 0
            private set
        /**
         * Starts at 0, so the first record always counts.
         */
        private var nextCountTime: Long = 0

        fun recordUsage(time: Long) {
            // records within 10 minutes of a counted one are ignored
            if (time >= nextCountTime) {
                val score = usageStore.scoreFor(usageWeight(time))
                usageScore += score.toFloat()
                totalUsage += score.toFloat()
                // Records at t, t+5 min and t+12 min count the first and third only.
                launchCount++
                nextCountTime = time + 600000L
            }
        }

        fun updateLevel() {
            // Scores below 1 give level 0; otherwise level is score times 128, capped at 65534, so
            // 3.2 gives 409.
            usageLevel = if (usageScore < 1f) {
                0
            } else {
                scoreToLevel(usageScore).coerceAtMost(65534)
            }
            itemInfo.setUsage(usageLevel)
        }
    }

    // sorts by usage level, highest first
    private object LaunchCountComparator: Comparator<AppUsage> {
        /**
         * Levels lie within 0..65534, so the subtraction cannot overflow.
         */
        override fun compare(d1: AppUsage, d2: AppUsage) = d2.usageLevel - d1.usageLevel
    }

    companion object {
        private fun scoreToLevel(score: Float): Int {
            // toInt truncates toward zero.
            return (score * 128.0f).toInt()
        }
    }
}
