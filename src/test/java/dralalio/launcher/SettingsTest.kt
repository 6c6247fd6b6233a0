/*
 * Walks the settings activity as a user would, tapping rows found by title resource in the
 * preferences adapter's current screen. It checks that each choice reaches both the stored
 * preferences and the running home screen at once. Settings are opened either from home, where the
 * intent HomeActivity starts is captured and passed to the activity, or on their own. The tests
 * cover icon size, text colour mode, the weather switch with its permission and GPS checks,
 * temperature units, and back and up among sub-screens.
 */
package dralalio.launcher

import android.Manifest
import android.graphics.Color
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import dralalio.launcher.settings.ModernPreferencesActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val vm get() = TestSupport.mainViewModel
    private val prefs get() = vm.prefs
    private lateinit var settings: ModernPreferencesActivity

    /** Opens settings, from [home] through action 2 as the app does, or on its own. */
    private fun open(home: HomeActivity? = null) {
        // Opening always waits until the startup manager reports the database ready.
        TestSupport.waitFor("the database") { vm.startupManager.isDatabaseReady }
        home?.let { vm.searchState.postEvent(2); TestSupport.settle(4) }
        // With a home, the intent started after postEvent(2) builds the activity; without one the
        // intent is null and Robolectric uses a default.
        settings = Robolectric.buildActivity(ModernPreferencesActivity::class.java, home?.let { shadowOf(it).nextStartedActivity }).setup().get()
    }

    /** Taps the row of the shown settings screen whose title is [title]. */
    private fun tap(title: Int) {
        val screen = vm.settingsController.getPreferencesAdapter().currentScreen
        // The index is a position in the current screen; first throws NoSuchElementException if no
        // row has that title.
        val i = (0 until screen.size()).first { screen[it].titleRes == title }
        val list = settings.findViewById<RecyclerView>(R.id.settings_recycler)!!
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the list is
        // scrolled and settled first.
        list.scrollToPosition(i)
        TestSupport.settle(2)
        list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        TestSupport.settle(2)
    }

    private fun rows() = TestSupport.texts(settings.findViewById(R.id.settings_recycler)!!)

    private fun title() = settings.findViewById<CollapsingToolbarLayout>(R.id.settings_collapsing_toolbar)!!.title.toString()

    private fun cameraRow(home: HomeActivity): View {
        TestSupport.layout(home)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)!!
        return (0 until list.childCount).map { list.getChildAt(it) }.first { "Camera" in TestSupport.texts(it) }
    }

    private fun homeIconWidth(home: HomeActivity): Int = cameraRow(home).findViewById<View>(R.id.screens_item_icon)!!.width

    private fun labelColor(home: HomeActivity): Int = cameraRow(home).findViewById<TextView>(R.id.screens_item_label)!!.currentTextColor

    @Test
    fun iconSizeChosenInSettingsIsStoredAndShown() {
        TestSupport.install("com.example.camera", "Camera")
        val home = TestSupport.startHome().get()
        // The starting size is type 2, the "Medium (default)" entry at index 2 of the dialog.
        assertEquals(vm.iconSizeManager.sizeForType(2), homeIconWidth(home))
        open(home)
        tap(R.string.pref_category_look)
        tap(R.string.pref_category_icons)
        assertEquals(settings.getString(R.string.pref_category_icons), title())
        tap(R.string.pref_icon_size)
        val list = TestSupport.dialogList()
        assertEquals(listOf("Tiny", "Small", "Medium (default)", "Large", "Extra large", "Huge"), TestSupport.labels(list))
        assertEquals(2, list.checkedItemPosition)
        // Index 4, Extra large, is stored as 4 and shown as the row summary. It also resizes the
        // running home's icon, with a scale above 1.
        TestSupport.choose(list, 4)
        assertEquals(4, prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", -1))
        assertTrue(rows().containsAll(listOf("Icon size", "Extra large")))
        assertEquals(vm.iconSizeManager.sizeForType(4), homeIconWidth(home))
        assertTrue(vm.iconSizeManager.iconScale > 1f)
    }

    @Test
    fun textColourModeTurnsTheHomeTextAtOnce() {
        // Set before home starts, so themed is the label colour under dark mode.
        prefs.edit().putString("dralalio.launcher.key.DARK_BACKGROUND_MODE", "dark").commit()
        TestSupport.install("com.example.camera", "Camera")
        val home = TestSupport.startHome().get()
        val themed = labelColor(home)
        open(home)
        listOf(R.string.pref_category_look, R.string.pref_category_text).forEach { tap(it) }
        // Choice 2 must give dark text (luminance below 0.5) and choice 1 light text; choice 0
        // then restores the colour home started with.
        for ((choice, dark) in listOf(2 to true, 1 to false)) {
            tap(R.string.pref_on_wallpaper_color_mode)
            TestSupport.choose(TestSupport.dialogList(), choice)
            assertEquals(dark, Color.luminance(labelColor(home)) < 0.5f)
        }
        tap(R.string.pref_on_wallpaper_color_mode)
        TestSupport.choose(TestSupport.dialogList(), 0)
        assertEquals(themed, labelColor(home))
    }

    /** The weather switch, the stored WEATHER_ENABLED and the weather manager's state. */
    private fun weather() = listOf((vm.settingsController.getPreferencesAdapter().currentScreen["dralalio.launcher.key.WEATHER_ENABLED"] as SwitchPreference).checked,
            prefs.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false), vm.weatherManager.isEnabled)

    @Test
    fun weatherEnableIsRefusedWithoutPermissionOrGps() {
        val app = shadowOf(TestSupport.context)
        val location = shadowOf(TestSupport.context.getSystemService(LocationManager::class.java))
        open()
        // The first pref_weather tap opens the weather screen; the second hits its switch, which
        // has the same title.
        listOf(R.string.pref_category_features, R.string.pref_category_at_a_glance, R.string.pref_weather, R.string.pref_weather).forEach { tap(it) }
        assertEquals(listOf(false, false, false), weather())
        // Without location permission the switch stays off and the permission is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(settings).lastRequestedPermission.requestedPermissions.toList())
        // Earlier started activities are cleared so the next one read is the one this tap starts.
        app.clearNextStartedActivities()
        // With permission but no GPS provider the tap is refused again and the location source
        // settings screen opens.
        location.removeProvider(LocationManager.GPS_PROVIDER)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(R.string.pref_weather)
        assertEquals(listOf(false, false, false), weather())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.nextStartedActivity.action)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap(R.string.pref_weather)
        // With permission and GPS on, the switch, stored value and manager all turn on.
        assertEquals(listOf(true, true, true), weather())
    }

    @Test
    fun temperatureUnitsDialogRoundTrip() {
        shadowOf(TestSupport.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Weather must be enabled for the units row to be reached, and metric is the starting
        // unit.
        prefs.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true).putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).commit()
        open()
        listOf(R.string.pref_category_features, R.string.pref_category_at_a_glance, R.string.pref_weather).forEach { tap(it) }
        val names = listOf(settings.getString(R.string.weather_unit_metric), settings.getString(R.string.weather_unit_imperial))
        // Metric to imperial, then back to metric.
        for ((from, to) in listOf(0 to 1, 1 to 0)) {
            tap(R.string.pref_weather_units)
            val list = TestSupport.dialogList()
            assertEquals(names, TestSupport.labels(list))
            assertEquals(from, list.checkedItemPosition)
            TestSupport.choose(list, to)
            // The getBoolean default is the opposite of the expected value, so a missing key fails
            // the check.
            assertEquals(to == 0, prefs.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", to != 0))
            // The row summary shows the new unit name and no longer the old one.
            assertTrue(rows().contains(names[to]) && !rows().contains(names[from]))
        }
    }

    @Test
    fun backAndUpReturnToTheParentScreenBeforeClosing() {
        open()
        val root = title()
        tap(R.string.pref_category_features)
        tap(R.string.pref_category_at_a_glance)
        assertEquals(settings.getString(R.string.pref_category_at_a_glance), title())
        // Back from a sub-screen pops one level; up then returns to the root, and neither step
        // finishes the activity.
        settings.onBackPressed()
        TestSupport.settle(2)
        assertEquals(settings.getString(R.string.pref_category_features), title())
        shadowOf(settings).clickMenuItem(android.R.id.home)
        TestSupport.settle(2)
        assertEquals(root, title())
        assertFalse(vm.settingsController.getPreferencesAdapter().isInSubScreen() || settings.isFinishing)
        // Only back at the root closes settings.
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
    }
}
