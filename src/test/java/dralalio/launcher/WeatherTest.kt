/*
 * Covers the weather header and the clock. Readings supplied through WeatherSource become the
 * temperature text, rounded half up and converted according to the metric preference. They are
 * refetched on ticks only when stale, and held back while GPS is off. The clock follows the system
 * 12/24-hour setting and the visibility preferences. Tests set permission and GPS state through
 * shadows and store preferences with commit, then idle the main looper or lay out HomeActivity
 * before reading weatherState or views. The supplied reading is static, so clearReading resets it
 * after every test.
 */
package dralalio.launcher

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import dralalio.launcher.TestSupport.mainViewModel
import dralalio.launcher.ui.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.WeatherReading
import unnamed.WeatherSource

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val context get() = TestSupport.context
    private val weather get() = mainViewModel.weatherManager

    @After
    fun clearReading() = WeatherSource.setReading(null)

    private fun device(gps: Boolean) {
        // Fine location is granted in every case, so only the GPS provider state differs between
        // tests.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
    }

    private fun metric(on: Boolean) = mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", on).commit()

    /**
     * Null when no weather state has been published.
     */
    private fun shown() = weather.weatherState?.temperatureText()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(home: HomeActivity, id: Int) = home.findViewById<TextView>(id)!!

    @Test
    fun suppliedReadingShowsAsTheHeaderTemperature() {
        device(gps = true)
        metric(true)
        WeatherSource.setReading(WeatherReading(21.5, WeatherReading.CONDITION_CLEAR))
        val home = TestSupport.startHome().get()
        weather.setEnabled(true)
        TestSupport.layout(home)
        // 21.5 °C rounds half up to 22.
        assertEquals("22°", text(home, R.id.weather_temperature).text.toString())
        assertTrue(home.findViewById<View>(R.id.weather_button)!!.isShown)
    }

    @Test
    fun unitsFollowThePreferenceAndRoundHalfUp() {
        device(gps = true)
        WeatherSource.setReading(WeatherReading(2.5, WeatherReading.CONDITION_RAINY))
        metric(true)
        weather.setEnabled(true)
        idle()
        assertEquals("3°", shown())
        // 2.5 °C shows as 3. In Fahrenheit 2.5 × 9/5 + 32 gives 36.5, which rounds up to 37.
        // publishState makes the unit change show without a new reading.
        metric(false)
        weather.publishState()
        assertEquals("37°", shown()) // 36.5 °F
    }

    @Test
    fun ticksRefetchOnlyReadingsOlderThan61MinutesAndNeverWhileFetching() {
        device(gps = true)
        metric(true)
        WeatherSource.setReading(WeatherReading(10.0))
        weather.setEnabled(true)
        // before and after bracket the first fetch, so its exact time lies somewhere between them.
        val before = System.currentTimeMillis()
        idle()
        val after = System.currentTimeMillis()
        WeatherSource.setReading(WeatherReading(30.0))
        // At most 61 minutes after the fetch, the reading is not stale, so 10° stays.
        weather.onTick(before + 61 * 60_000L)
        idle()
        assertEquals("10°", shown())
        // 1 ms past 61 minutes after the latest possible fetch time, a refetch starts and takes
        // 30. It is still pending when the next tick comes, so that tick is ignored and 40 is
        // never shown.
        weather.onTick(after + 61 * 60_000L + 1)
        WeatherSource.setReading(WeatherReading(40.0))
        weather.onTick(after + 200 * 60_000L)
        idle()
        assertEquals("30°", shown())
        WeatherSource.setReading(null)
        // A null reading fetched through refreshIfStale(0, true) clears the shown state.
        weather.refreshIfStale(0, true)
        idle()
        assertNull(shown())
        WeatherSource.setReading(WeatherReading(12.0))
        weather.refreshIfStale(0, true)
        idle()
        weather.setEnabled(false)
        weather.refreshIfStale(0, true)
        idle()
        assertNull(shown())
        weather.setEnabled(true)
        // Re-enabling shows 12 without idling, so the reading fetched earlier survived the
        // disabled period.
        assertEquals("12°", shown())
    }

    @Test
    fun withoutGpsNoRequestIsMadeUntilThePendingRequestResumes() {
        device(gps = false)
        metric(true)
        WeatherSource.setReading(WeatherReading(18.0))
        val home = TestSupport.startHome().get()
        weather.setEnabled(true)
        TestSupport.layout(home)
        // Without GPS nothing is published. Instead an itemType 7 entry appears and the battery
        // text shows the needs-GPS string.
        assertNull(shown())
        assertTrue(mainViewModel.screenNavigator.homeSettings().homeScreen.items.any { it.itemType == 7 })
        assertEquals(context.getString(R.string.system_weather_needs_gps), text(home, R.id.battery_text).text.toString())
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // After GPS is enabled, event 43 lets the pending request go ahead, and the next layout
        // shows 18°.
        mainViewModel.searchState.postEvent(43)
        TestSupport.layout(home)
        assertEquals("18°", text(home, R.id.weather_temperature).text.toString())
    }

    @Test
    fun clockFollowsHourFormatAndVisibilityPreferences() {
        // The 12-hour setting is stored before home starts, so the first clock text already ends
        // in AM or PM.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        val home = TestSupport.startHome().get()
        val amPm = Regex(".*(AM|PM)$")
        assertTrue(text(home, R.id.clock).text.matches(amPm))
        mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_AM_PM", false).commit()
        mainViewModel.clockHelper.update()
        TestSupport.layout(home)
        assertTrue(text(home, R.id.clock).text.matches(Regex("\\d{1,2}:\\d\\d")))
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        val expected = DateFormat.format("H:mm", System.currentTimeMillis()).toString()
        mainViewModel.clockHelper.update()
        TestSupport.layout(home)
        val shown = text(home, R.id.clock).text.toString()
        // The expected time is taken both before and after the layout, so a minute change in
        // between still passes.
        assertTrue(shown, shown == expected || shown == DateFormat.format("H:mm", System.currentTimeMillis()).toString())
        // Visibility changes show after layout alone, without calling clockHelper.update, and
        // hiding the clock leaves the date shown.
        mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_CLOCK", false).commit()
        TestSupport.layout(home)
        assertFalse(text(home, R.id.clock).isShown)
        assertTrue(text(home, R.id.date).isShown)
        mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_CALENDAR", false).commit()
        TestSupport.layout(home)
        assertFalse(text(home, R.id.date).isShown)
    }
}
