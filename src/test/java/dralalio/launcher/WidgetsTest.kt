/*
 * Drives widget placement end to end. Two fake providers are installed, only the notes one with a
 * configure activity, and home is started. Widgets are then picked from the list the launcher
 * shows, opened either from the settings Features screen or through WidgetsController.open. Placed
 * widgets are checked in the database through widgetDao and in the home list as an
 * AppWidgetHostView. Bind and configure requests are answered through home's shadow, and deleted
 * ids are read from AppWidgetHostShadow.
 */
package dralalio.launcher

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.Maxr1998.modernpreferences.Preference
import dralalio.launcher.savesystem.sql.widget.WidgetEntity
import dralalio.launcher.settings.ModernPreferencesActivity
import dralalio.launcher.ui.HomeActivity
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.TitleItem
import unnamed.WidgetViewItem
import unnamed.WidgetsController

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val vm get() = TestSupport.mainViewModel
    private val manager get() = shadowOf(AppWidgetManager.getInstance(TestSupport.context))
    private lateinit var home: HomeActivity

    @Before
    fun installTwoProviders() {
        provider("com.example.clock", "Clock widget", false)
        provider("com.example.notes", "Notes widget", true)
        // Binding starts out allowed, so the first placement needs no bind request; deletions
        // recorded by earlier tests are cleared.
        manager.setAllowedToBindAppWidgets(true)
        AppWidgetHostShadow.deleted.clear()
        home = TestSupport.startHome().get()
    }

    private fun provider(pkg: String, label: String, configure: Boolean) {
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(pkg, "$pkg.Widget")
            providerInfo = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Widget"; nonLocalizedLabel = label
                applicationInfo = ApplicationInfo().apply { packageName = pkg; uid = Process.myUid() }
            }
            if (configure) this.configure = ComponentName(pkg, "$pkg.Configure")
            // The 300 x 200 minimum size is later expected as the placed view's layout size.
            minWidth = 300; minHeight = 200
        }
        manager.addInstalledProvider(info)
        // Registered both ways, so the plain provider list and the current profile's list both
        // contain it.
        manager.addInstalledProvidersForProfile(Process.myUserHandle(), info)
    }

    private fun rows(): List<View> {
        TestSupport.layout(home)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Only attached children are returned, after the layout above has refreshed them.
        return (0 until list.childCount).map(list::getChildAt)
    }

    private fun texts() = rows().flatMap { TestSupport.texts(it) }

    private fun tap(label: String) {
        rows().first { label in TestSupport.texts(it) }.performClick()
        TestSupport.settle(4)
    }

    private fun placed(): List<WidgetEntity> {
        var rows = emptyList<WidgetEntity>()
        // The query runs on its own thread, and rows is read only after join has waited for it.
        thread { rows = vm.database.widgetDao().all }.join()
        return rows
    }

    /**
     * The first row whose first child is an AppWidgetHostView, or null when no widget is shown.
     */
    private fun shownWidget() = rows().firstNotNullOfOrNull { (it as? ViewGroup)?.getChildAt(0) as? AppWidgetHostView }

    /** Answers the activity that home started for a result; returns what was started. */
    private fun result(code: Int): Intent {
        // Each call consumes one pending start, so successive calls answer the requests in the
        // order home made them.
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, code, null)
        TestSupport.settle(4)
        return request.intent
    }

    /** Opens settings from home, then Features, and taps the widget row; returns that row's title. */
    private fun openWidgetRow(): String {
        // Event 2 makes home start settings, and the settings activity is built from that very
        // intent.
        vm.searchState.postEvent(2)
        TestSupport.settle(4)
        val controller = Robolectric.buildActivity(ModernPreferencesActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val settings = controller.get()
        val list = settings.findViewById<RecyclerView>(R.id.settings_recycler)!!
        fun row(matches: (Preference) -> Boolean): View? {
            // Finds the preference in the adapter's current screen, scrolls it into view and
            // returns its bound row. Returns null when the screen has no match.
            val screen = vm.settingsController.getPreferencesAdapter().currentScreen
            val i = (0 until screen.size()).firstOrNull { matches(screen[it]) } ?: return null
            list.scrollToPosition(i)
            TestSupport.settle(2)
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }
        // Settings opens where it was left: in Features after the first time.
        row { it.titleRes == R.string.pref_category_features }?.performClick()
        TestSupport.settle(2)
        val widgetRow = row { it.key == "key_widgets" }!!
        val title = TestSupport.texts(widgetRow).first()
        widgetRow.performClick()
        TestSupport.settle(4)
        // Tapping the widget row must finish settings. Its lifecycle is closed here so the next
        // call builds a fresh instance.
        assertTrue(settings.isFinishing)
        controller.pause().stop().destroy()
        return title
    }

    @Test
    fun aWidgetChosenInSettingsIsStoredAndShownAboveTheFavourites() {
        assertEquals(home.getString(R.string.pref_favorites_widget), openWidgetRow())
        assertTrue(texts().containsAll(listOf("Clock widget", "Notes widget")))
        tap("Clock widget")
        TestSupport.waitFor("the stored widget") { placed().isNotEmpty() }
        TestSupport.settle()
        val row = placed().single()
        assertEquals("com.example.clock", row.packageName)
        val view = shownWidget()!!
        assertEquals(row.widgetId, view.appWidgetId)
        assertEquals(300 to 200, view.layoutParams.width to view.layoutParams.height)
        val items = vm.screenManager.currentScreen!!.items
        // The widget item must sit directly before the first title item in the current screen.
        assertEquals(items.indexOfFirst { it is TitleItem } - 1, items.indexOfFirst { it is WidgetViewItem })
        assertTrue(shadowOf(vm.widgetsModel.host).isListening)
        // Once a widget is placed, the row's title switches from the add text to the replace text.
        assertEquals(home.getString(R.string.pref_favorites_widget_replace), openWidgetRow())
    }

    @Test
    fun aRefusedBindOrACancelledConfigureKeepsThePlacedWidget() {
        WidgetsController.open(vm)
        TestSupport.settle(4)
        tap("Clock widget")
        TestSupport.waitFor("the first widget") { placed().isNotEmpty() }
        val first = placed().single()
        // From here binding is refused, so each placement first goes through a bind request.
        manager.setAllowedToBindAppWidgets(false)
        fun placeNotes() { WidgetsController.open(vm); TestSupport.settle(4); tap("Notes widget") }

        // Round one cancels the bind. Round two accepts the bind, then cancels the configure
        // activity. Both new ids are given back, making 2 deletions, and the first widget stays
        // placed.
        placeNotes()
        result(Activity.RESULT_CANCELED)
        placeNotes()
        result(Activity.RESULT_OK)
        result(Activity.RESULT_CANCELED)
        TestSupport.settle()
        assertEquals(listOf(first.id), placed().map { it.id })
        assertEquals(2, AppWidgetHostShadow.deleted.size)
        assertTrue(first.widgetId !in AppWidgetHostShadow.deleted)

        // Round three accepts the bind and the configure activity. The notes widget replaces the
        // first, whose id is then deleted.
        placeNotes()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, result(Activity.RESULT_OK).action)
        assertEquals(ComponentName("com.example.notes", "com.example.notes.Configure"), result(Activity.RESULT_OK).component)
        TestSupport.waitFor("the replacement") { placed().singleOrNull()?.packageName == "com.example.notes" }
        assertTrue(first.widgetId in AppWidgetHostShadow.deleted)
        TestSupport.settle()
        assertEquals(placed().single().widgetId, shownWidget()!!.appWidgetId)
    }
}
