/*
 * Checks the launcher's screens: hiding and unhiding apps through screen type 2, the
 * type-to-screen factory, equality by type and its effect on the Navigator back stack, the row
 * order of the favourites editor and the notification badge. The UI tests install fake packages,
 * start HomeActivity through TestSupport and read rows from the home RecyclerView, so only rows
 * currently laid out can be found.
 */
package dralalio.launcher

import android.os.Process
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppItemScreen
import unnamed.AttachmentScreen
import unnamed.FavoritesScreen
import unnamed.FolderScreen
import unnamed.FullScreen
import unnamed.ItemRow
import unnamed.Navigator
import unnamed.ScreenType
import unnamed.SearchScreen
import unnamed.SelectableScreen
import unnamed.WidgetListScreen
import unnamed.WrappedNotificationItem

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val mvm get() = TestSupport.mainViewModel

    /**
     * Takes the first attached child whose texts include label; first throws
     * NoSuchElementException when no laid-out row matches.
     */
    private fun row(list: RecyclerView, label: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { label in TestSupport.texts(it) }

    /**
     * Reads the current value of the apps LiveData and keeps only WrappedNotificationItem entries.
     */
    private fun homeLabels() = mvm.appsModel.apps.value!!.filterIsInstance<WrappedNotificationItem>().map { it.itemInfo.label }

    /**
     * Each call flips the app's ticked state: show screen 2, wait for the row, click it, go back
     * and lay home out again so later reads see the new list.
     */
    private fun toggleHidden(home: HomeActivity, list: RecyclerView, label: String) {
        mvm.screenManager.showScreen(2)
        TestSupport.waitFor("the hidden-apps rows") { TestSupport.texts(list).contains(label) }
        row(list, label).performClick()
        TestSupport.settle()
        home.onBackPressed()
        TestSupport.settle()
        TestSupport.layout(home)
    }

    // The job: an app ticked on the hidden-apps screen (type 2) leaves the home list; unticked it returns.
    @Test
    fun hidingAnAppThroughTheHiddenAppsScreenTakesItOffHomeAndUnhidingBringsItBack() {
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.install("com.example.clock", "Clock")
        val home = TestSupport.startHome().get()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)!!
        assertTrue(homeLabels().contains("Camera"))
        toggleHidden(home, list, "Camera")
        // Back from the hidden-apps screen leaves home in state 1.
        assertEquals(1, mvm.homeController.state)
        assertEquals(listOf("Clock"), homeLabels())
        // The shown rows are checked as well as the model list.
        assertFalse(TestSupport.texts(list).contains("Camera"))
        toggleHidden(home, list, "Camera")
        assertEquals(listOf("Camera", "Clock"), homeLabels().sorted())
    }

    // ScreenType.createScreen: each listed type gets its screen; any other type throws SwitchCaseException.
    @Test
    fun createScreenMakesEachTypeAndThrowsForOthers() {
        // Types run from -1 to 13 with gaps, and the loop at the end checks that the gaps and
        // values outside the range throw.
        val expected = mapOf(-1 to AttachmentScreen::class, 0 to FavoritesScreen::class, 1 to FullScreen::class,
                2 to SelectableScreen::class, 5 to SearchScreen::class, 6 to FolderScreen::class,
                10 to AppItemScreen::class, 13 to WidgetListScreen::class)
        for ((type, kind) in expected) {
            val screen = ScreenType.createScreen(mvm, type)
            assertEquals(kind, screen::class)
            // Each screen reports the type it was made for.
            assertEquals(type, screen.type)
        }
        for (type in listOf(-2, 3, 4, 7, 8, 99)) assertThrows(SwitchCaseException::class.java) { ScreenType.createScreen(mvm, type) }
    }

    // Screens are equal by type alone, so the navigator replaces or moves an equal screen instead of stacking it.
    @Test
    fun screensAreEqualByTypeSoTheBackStackKeepsOnePerType() {
        val full = FullScreen(mvm)
        val other = ScreenType.createScreen(mvm, 1)
        assertEquals(full, other)
        assertEquals(full.hashCode(), other.hashCode())
        assertNotEquals(full, AppItemScreen(mvm))
        val navigator = Navigator()
        // After full and an AppItemScreen, pushing other, equal to full, leaves size 2 with other
        // on top, so the earlier equal entry is not kept beside it. Pushing other again also keeps
        // size 2.
        navigator.push(full, false)
        navigator.push(AppItemScreen(mvm), false)
        navigator.push(other, false)
        assertEquals(2, navigator.size)
        assertSame(other, navigator.top)
        navigator.push(other, false)
        assertEquals(2, navigator.size)
    }

    // SelectItemInfoScreen (the favourites editor): selection, then 8 suggestions by usage, rank, label, then every app.
    @Test
    fun favouritesEditorListsSelectionThenEightSuggestionsThenEveryApp() {
        for (i in 0..9) TestSupport.install("com.example.app$i", "App $i")
        TestSupport.startHome()
        val apps = mvm.itemInfoManager.getAppItemInfos().associateBy { it.label }
        // Usage 5 for App 7, usage 2 for App 3 and rank 1 for App 5 give the first three
        // suggestions. Labels fill the other five slots with 0, 1, 2, 4 and 6, since App 9 is
        // already selected and only eight fit, which leaves App 8 out.
        apps.getValue("App 7").setUsage(5)
        apps.getValue("App 3").setUsage(2)
        apps.getValue("App 5").let { it.update(it.entity.apply { rank = 1 }) }
        mvm.favorites.setItems(listOf(apps.getValue("App 9")))
        mvm.homeController.getAppsScreen().openEditor()
        val screen = mvm.screenManager.currentScreen!!
        TestSupport.waitFor("the editor rows") { screen.items.any { it is ItemRow } }
        val rows = screen.items.filterIsInstance<ItemRow>().map { it.itemInfo.label }
        val suggestions = listOf(7, 3, 5, 0, 1, 2, 4, 6).map { "App $it" }
        // After the suggestions comes every app of the current feed in feed order, so App 9 and
        // the suggested apps appear again.
        assertEquals(listOf("App 9") + suggestions + mvm.feedManager.currentFeed.appItems.map { it.label }, rows)
        assertEquals("1 app selected", screen.title)
    }

    // NotificationManager.setCount re-wraps the shown screen's rows, so the dot shows and goes at once.
    @Test
    fun notificationCountChangesTheDotOnTheShownScreen() {
        TestSupport.install("com.example.camera", "Camera")
        val home = TestSupport.startHome().get()
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)!!
        val camera = PackageUser("com.example.camera", Process.myUserHandle())
        // The row is found anew on each call, so the view currently bound to Camera is read after
        // each layout.
        fun badge() = row(list, "Camera").findViewById<View>(R.id.screens_item_badge)!!.visibility
        assertEquals(View.GONE, badge())
        // A count of 3 shows the badge and 0 hides it again; layout in between binds the
        // re-wrapped rows.
        mvm.notificationManager.setCount(camera, 3)
        TestSupport.layout(home)
        assertEquals(View.VISIBLE, badge())
        mvm.notificationManager.setCount(camera, 0)
        TestSupport.layout(home)
        assertEquals(View.GONE, badge())
    }
}
