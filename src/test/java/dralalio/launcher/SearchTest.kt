/*
 * Exercises home-screen search on a fixed screen size. Apps are installed as com.example.app0,
 * app1 and so on in the order their labels are given, and the search field is focused to enter
 * state 5. Typed and submitted queries are read back from the SearchScreen's SearchItem rows. A
 * submitted query launches the first result or, when it names a known slash command, runs that
 * command.
 */
package dralalio.launcher

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import unnamed.SearchItem
import unnamed.SearchScreen

/** Job 2: searching from the home screen, and the typed /commands. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class SearchTest {
    private val mvm get() = TestSupport.mainViewModel
    private lateinit var home: HomeActivity
    private val searchView get() = home.findViewById<SearchView>(R.id.toolbar_search_view)!!

    /**
     * The index fixes the package, so in start("Webcam", "Camera", "Clock") Camera is
     * com.example.app1, which a later search launches.
     */
    private fun start(vararg labels: String) {
        labels.forEachIndexed { i, label -> TestSupport.install("com.example.app$i", label) }
        home = TestSupport.startHome().get()
    }

    private fun focus() {
        searchView.findViewById<View>(androidx.appcompat.R.id.search_src_text)!!.requestFocus()
        TestSupport.settle(4)
    }

    /**
     * The cast throws ClassCastException if home is not showing the search screen.
     */
    private fun results() = (mvm.homeController.getScreen() as SearchScreen).items.filterIsInstance<SearchItem>()

    /** Types [query] into the focused search view and waits for the [expected] result labels. */
    private fun type(query: String, vararg expected: String) {
        searchView.setQuery(query, false)
        // A waitFor timeout is swallowed, so the next assertion reports the query with the actual
        // labels instead.
        runCatching { TestSupport.waitFor(query) { results().map { it.details.label } == expected.toList() } }
        assertEquals(query, expected.toList(), results().map { it.details.label })
    }

    private fun submit(query: String) {
        searchView.setQuery(query, true)
        TestSupport.settle(4)
    }

    @Test
    fun typedQueryShowsMatchesAndSubmitOpensTheFirst() {
        start("Webcam", "Camera", "Clock")
        focus()
        assertEquals(5, mvm.homeController.state)
        assertEquals(true, mvm.homeModel.searchActive().value)
        // A match at the start of a label (Camera) ranks ahead of one inside it (Webcam).
        type("cam", "Camera", "Webcam")
        TestSupport.layout(home)
        assertEquals(listOf("Camera", "Webcam"), TestSupport.texts(home.findViewById<RecyclerView>(R.id.recycler_view)!!))
        submit("cam")
        assertEquals("com.example.app1/.Main", shadowOf(TestSupport.context).nextStartedActivity.component!!.flattenToShortString())
        assertEquals(1, mvm.homeController.state)
        // The submitted query is recorded in the search history.
        assertEquals(listOf("cam"), mvm.searchHistory.queries)
    }

    @Test
    fun oneLetterMatchesLabelStartsAndLabelsFollowLetterGrouping() {
        start("Webcam", "Camera", "Café")
        focus()
        // One letter matches only label starts, so Webcam is absent and "a" finds nothing. With
        // letter grouping on, "CAFE" matches Café regardless of case and accent.
        type("c", "Café", "Camera")
        type("a")
        type("CAFE", "Café")
        mvm.prefs.edit().putBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", false).commit()
        mvm.searchState.postEvent(16)
        // Grouping off takes effect only once feed labels are normalized again, seen when a
        // normalized label keeps its accent; then "cafe" no longer finds Café.
        TestSupport.waitFor("labels normalized anew") { mvm.feedManager.currentFeed.appItems.any { it.normalizedLabel == "café" } }
        type("café", "Café")
        type("cafe")
    }

    @Test
    fun resultsRankByMatchPositionAndFavoritesFollow() {
        start("Webcam", "Amp", "Camera", "Clock")
        val clock = mvm.feedManager.currentFeed.appItems.first { it.label == "Clock" }
        mvm.favorites.setItems(listOf(clock))
        focus()
        type("am", "Amp", "Camera", "Webcam")
        // "am" sits at positions 0, 1 and 4 of Amp, Camera and Webcam. With "c", Clock, the
        // favourite, shows twice after Camera, and flags 1, 0 and 2 tell the three entries apart.
        type("c", "Camera", "Clock", "Clock")
        assertEquals(listOf(1, 0, 2), results().map { it.flag })
    }

    @Test
    fun commandsIgnoreCaseAndSpaces() {
        start("Camera")
        focus()
        // Case and spaces in the command are ignored, and the command returns home to state 1.
        submit("/Swap A Glance")
        assertTrue(mvm.clockHelper.isSwapped)
        assertEquals("💡", ShadowToast.getTextOfLatestToast())
        assertEquals(1, mvm.homeController.state)
        focus()
        submit("/screenshot")
        assertTrue(home.findViewById<View>(R.id.screenshot_listener) != null)
        focus()
        // The same command in another case turns the listener view off again.
        submit("/ScreenShot")
        assertNull(home.findViewById<View>(R.id.screenshot_listener))
    }

    @Test
    fun unknownCommandIsSearchedAsText() {
        start("Tools/Foo", "Food")
        focus()
        // No command is named foo, so "/foo" is searched as text and matches only the label
        // containing it. Submitting it launches app0 with no toast.
        type("/foo", "Tools/Foo")
        submit("/foo")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("com.example.app0/.Main", shadowOf(TestSupport.context).nextStartedActivity.component!!.flattenToShortString())
        assertFalse(mvm.clockHelper.isSwapped)
    }
}
