/*
 * Tests the home app list: installed apps shown in label order, taps launching the app, and
 * reloads that add new apps and drop removed ones while telling item listeners. A helper builds
 * AppItemInfo objects straight from AppEntity rows with a chosen id, usage and rank. These feed
 * the smart and alphabetical comparator and the item manager's lookup by usage record. The last
 * test pins the ranges IdGenerator hands out for sections, hotseat, workspace and layout ids.
 */
package dralalio.launcher

import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.savesystem.ItemInfoManager
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.savesystem.sql.app.AppEntity
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLauncherApps
import unnamed.AppItemInfo
import unnamed.ItemInfo
import unnamed.ItemListener
import kotlin.concurrent.thread

/** Job 1: the home list shows the installed apps and launches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class HomeListTest {
    private val mvm get() = TestSupport.mainViewModel

    private fun list(home: android.app.Activity) = home.findViewById<RecyclerView>(R.id.recycler_view)!!

    /**
     * Keeps only rows whose text is one of the given labels, in display order, so the asserts
     * check both presence and order.
     */
    private fun appRows(home: android.app.Activity, labels: List<String>) =
        TestSupport.texts(list(home)).filter { it in labels }

    /**
     * Builds an item with package "p<id>", activity "p<id>.Main", the current user's serial
     * number, and the given usage and rank. The sort key is the lowercased label.
     */
    private fun app(id: Int, label: String, usage: Int = 0, rank: Int = 0) = AppItemInfo(mvm, AppEntity(ByteArray(0), label,
        label.lowercase(), id, "p$id", "p$id.Main", mvm.userManager.getSerialNumber(), 0, 0, 0, 0, 0, 0, usage, rank, 0, 0))

    @Test
    fun homeListShowsInstalledAppsAndTapStartsOne() {
        val labels = listOf("Calculator", "Camera", "Clock")
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.install("com.example.calculator", "Calculator")
        TestSupport.install("com.example.clock", "Clock")
        val home = TestSupport.startHome().get()
        assertEquals(labels, appRows(home, labels))
        val rv = list(home)
        (0 until rv.childCount).map(rv::getChildAt).first { "Camera" in TestSupport.texts(it) }.performClick()
        assertEquals("com.example.camera/.Main", shadowOf(TestSupport.context).nextStartedActivity.component!!.flattenToShortString())
    }

    @Test
    fun reloadShowsNewAppsAndDropsUninstalledOnesTellingListeners() {
        val labels = listOf("Browser", "Camera", "Clock")
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.install("com.example.clock", "Clock")
        val home = TestSupport.startHome().get()
        val removed = ArrayList<String>()
        // The listener records only the labels reported as gone, so later the test can check
        // exactly which apps were removed.
        mvm.itemListeners.add(object : ItemListener {
            override fun onItemInserted(position: Int, itemInfo: ItemInfo) {}
            override fun onItemUpdated(position: Int, itemInfo: ItemInfo) {}
            override fun onItemsReplaced(position: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) {}
            override fun onItemsChanged(added: List<ItemInfo>, updated: List<ItemInfo>, gone: List<ItemInfo>) {
                gone.mapTo(removed) { it.label }
            }
            override fun isItemSupported(position: Int) = true
        })
        TestSupport.install("com.example.browser", "Browser")
        // Code 16 triggers a reload, and waitFor polls until the new Browser row shows in label
        // order.
        mvm.searchState.postEvent(16)
        TestSupport.waitFor("Browser") { appRows(home, labels) == labels }
        // Resetting the launcher-apps shadow and reinstalling only Camera and Browser makes Clock
        // disappear on the next reload.
        ShadowLauncherApps.reset()
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.install("com.example.browser", "Browser")
        mvm.searchState.postEvent(16)
        TestSupport.waitFor("Clock gone") { appRows(home, labels) == listOf("Browser", "Camera") }
        assertEquals(listOf("Clock"), removed)
    }

    @Test
    fun smartSortWhenOnOrUnsetAlphabeticalWhenOff() {
        // Smart order puts "2048" first and then the A group by usage: Apricot (5, rank 3),
        // Avocado (5), and the Apples (0). Banana comes last despite usage 9, so grouping by first
        // letter comes before usage. The equal Apples put id 5 before id 2.
        val items = listOf(app(1, "Banana", usage = 9), app(2, "Apple"), app(3, "Avocado", usage = 5),
            app(4, "Apricot", usage = 5, rank = 3), app(5, "Apple"), app(6, "2048"))
        fun sorted() = items.sortedWith(ItemInfo.getComparator(mvm)).map { "${it.label}${it.infoID.id}" }
        val smart = listOf("20486", "Apricot4", "Avocado3", "Apple5", "Apple2", "Banana1")
        assertEquals(smart, sorted())
        // Setting SMART_SORT to true gives the same order as leaving it unset.
        mvm.prefs.edit().putBoolean("dralalio.launcher.key.SMART_SORT", true).commit()
        assertEquals(smart, sorted())
        mvm.prefs.edit().putBoolean("dralalio.launcher.key.SMART_SORT", false).commit()
        // With SMART_SORT off, order is by label only, and the tie between the Apples still puts
        // id 5 first.
        assertEquals(listOf("20486", "Apple5", "Apple2", "Apricot4", "Avocado3", "Banana1"), sorted())
    }

    @Test
    fun usageRecordsResolveAndRemoveAppsFromAnEmptyTable() {
        TestSupport.waitFor("the database") { mvm.startupManager.isDatabaseReady }
        val manager = ItemInfoManager()
        // loadItems runs on its own thread, and join waits for it to finish before the array is
        // read.
        thread { manager.loadItems(mvm) }.join()
        assertEquals(1, manager.getAppItemInfoArray().size)
        val eight = app(8, "Eight")
        // Adding app 8 to the manager, which loaded an empty table, grows its array from 1 to 19
        // entries.
        manager.addAppItemInfo(eight)
        assertEquals(19, manager.getAppItemInfoArray().size)
        // UsageRecord(8, 0) resolves to the same item object, and after removeItem it resolves to
        // null.
        assertSame(eight, manager.getItemInfo(UsageRecord(8, 0)))
        manager.removeItem(UsageRecord(8, 0))
        assertNull(manager.getItemInfo(UsageRecord(8, 0)))
        // A record whose second value is 7 is not a handled case and throws SwitchCaseException.
        assertTrue(runCatching { manager.getItemInfo(UsageRecord(8, 7)) }.exceptionOrNull() is SwitchCaseException)
    }

    @Test
    fun idGeneratorKeepsItsRanges() {
        val screen = { id: Int -> IdGenerator.getSectionId(ScrollbarSection(ScrollbarSection.TYPE_SCREEN, id, "")) }
        // Screen sections 0 and 127 map to the two ends of one contiguous block, and a label
        // section gets its own fixed id.
        assertEquals(listOf(262528L, 262655L), listOf(screen(0), screen(127)))
        assertEquals(262408L, IdGenerator.getSectionId(ScrollbarSection.forLabel("a")))
        // Out-of-range screens such as 128 and -1 get fresh ids, just like generateIds. All four
        // fall at or above 262790 and follow one another by 1.
        val fresh = listOf(screen(128), screen(-1)) + IdGenerator.generateIds(2)
        assertTrue(fresh.toString(), fresh.all { it >= 262790L })
        assertEquals(fresh.zipWithNext { a, b -> b - a }, listOf(1L, 1L, 1L))
        assertEquals(listOf(262146L, 262274L, 262658L),
            listOf(IdGenerator.getHotseatId(2), IdGenerator.getWorkspaceId(2), IdGenerator.getLayoutId(2)))
        // The key keeps app id 5 together with the constant bit 0x10000.
        assertEquals(5L or 0x10000L, IdGenerator.encodeItemKey(app(5, "Five")))
    }
}
