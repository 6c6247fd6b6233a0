/*
 * Checks how launch records in the database turn into usage scores, the most-used app list and the
 * /dumpusage report. Each test installs apps through TestSupport and inserts OcEntity launch rows
 * at chosen ages relative to a fixed now. It then runs UpdateUsageRankingTask, either waiting for
 * its published list or calling computeRanking directly. Database calls go through io, which runs
 * them on an IO dispatcher thread while the test thread blocks.
 */
package dralalio.launcher

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.ItemInfo
import unnamed.OcEntity
import unnamed.UpdateUsageRankingTask

@RunWith(RobolectricTestRunner::class)
class UsageRankingTest {
    private val mvm get() = TestSupport.mainViewModel
    /**
     * Captured once per test instance, so all launch times share one reference point.
     */
    private val now = System.currentTimeMillis()
    private val minute = 60_000L

    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Installs the apps, waits until they are loaded and returns them by label. */
    private fun apps(vararg labels: String): Map<String, ItemInfo> {
        labels.forEach { TestSupport.install("com.example.${it.lowercase()}", it) }
        // Both conditions are awaited because installed apps are picked up asynchronously.
        TestSupport.waitFor("the apps") { mvm.startupManager.isDatabaseReady && mvm.itemInfoManager.getAppItemInfos().size == labels.size }
        TestSupport.settle()
        return mvm.itemInfoManager.getAppItemInfos().associateBy { it.label }
    }

    /** Records launches of [item] at the given ages in minutes. */
    private fun launches(item: ItemInfo, vararg ageMinutes: Long) = io {
        // Each row's time is now minus the age, minus the item's id in milliseconds, so equal ages
        // for apps with different ids give distinct times.
        ageMinutes.forEach { mvm.database.ocDao().insert(OcEntity(now - it * minute - item.infoID.id, item.infoID, 1L)) }
    }

    /** Launch records in, the most-used list and the /dumpusage counts out. */
    @Test
    fun launchRecordsGiveTheMostUsedListAndTheUsageDump() {
        val apps = apps("Camera", "Clock", "Mail")
        launches(apps.getValue("Camera"), 20, 40, 60, 80)
        launches(apps.getValue("Clock"), 1, 2, 3, 4)
        launches(apps.getValue("Mail"), 30, 90)
        // Constructing the task starts it. Worked example: Camera's launches are 20 minutes apart,
        // so all four count. Clock's four fall within 4 minutes and count once. Mail has only 2.
        // Only Camera reaches 3 counted launches, so only Camera is listed.
        UpdateUsageRankingTask(mvm)
        TestSupport.waitFor("the most-used list") { mvm.itemLists.mostUsedItems.value == listOf(apps["Camera"]) }
        assertTrue(mvm.homeModel.usageSection().level.get() > 0)

        val home = TestSupport.startHome().get()
        mvm.homeController.state = 5
        TestSupport.settle(4)
        home.findViewById<SearchView>(R.id.toolbar_search_view)!!.setQuery("/dumpusage", true)
        var text = ""
        TestSupport.waitFor("the usage dump") {
            // Joins the message texts of all shown dialogs and keeps what follows "Number of". An
            // empty result means the dump has not appeared yet.
            text = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text }
                    .joinToString().substringAfter("Number of", "")
            text.isNotEmpty()
        }
        assertTrue(text, text.contains("often: 2 ") && text.contains("Camera (5") && text.contains("rarely: 1"))
    }

    /** Launches within 10 minutes of a counted one are ignored; 3 launches and a 3.5 % (12 %) share are needed; pinned items stay out. */
    @Test
    fun tenMinuteRuleAndShareThresholds() {
        val apps = apps("A", "B", "C", "D")
        val (a, b, c, d) = listOf("A", "B", "C", "D").map { apps.getValue(it) }
        // A at 60, 50 and 30 minutes counts 3 launches, since 55 is within 10 minutes of 60. B
        // counts only the launch at 12 and is left out. C's launches are about 28 days old (40320
        // minutes is 28 days). D has 30 launches 15 minutes apart, from 100 to 535.
        launches(a, 60, 55, 50, 30)
        launches(b, 12, 8, 4)
        launches(c, 40320, 40335, 40350)
        launches(d, *LongArray(30) { it * 15L + 100 })

        fun rank(limit: Boolean): List<ItemInfo> {
            // commit writes the preference before the task that reads it is constructed.
            mvm.prefs.edit().putBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", limit).commit()
            val task = UpdateUsageRankingTask(mvm)
            return io { task.computeRanking() }.mostUsedApps
        }
        assertEquals(listOf(d, a), rank(false))
        assertTrue(a.getUsage().toString(), a.getUsage() in 378..384)
                assertEquals(0, c.getUsage())
        // The score computed during ranking is also stored on the app's database row.
        assertEquals(a.getUsage(), io { mvm.database.appDao().findApp(a.infoID.id)!!.usage })
        // With the 12 % threshold only D remains, while A passed the 3.5 % threshold.
        assertEquals(listOf(d), rank(true))

        // Pinning D among the favorites removes it from the ranking, leaving A alone.
        mvm.feedManager.setItems(mvm.feedManager.favorites, listOf(d))
        assertEquals(listOf(a), rank(false))
    }
}
