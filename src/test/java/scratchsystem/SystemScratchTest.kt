package scratchsystem

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.crashlytics.android.CrashlyticsInitProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.UpdateHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppState
import unnamed.CollectionSettings
import unnamed.WeatherReading
import unnamed.WeatherSource

@RunWith(RobolectricTestRunner::class)
class SystemScratchTest {
    @Test
    fun weather() {
        val app = ApplicationProvider.getApplicationContext<LauncherApplication>()
        val mvm = app.mainViewModel
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        WeatherSource.setReading(WeatherReading(21.5, WeatherReading.CONDITION_CLEAR))
        mvm.prefs.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", true).commit()
        mvm.weatherManager.setEnabled(true)
        shadowOf(Looper.getMainLooper()).idle()
        println("STATE " + AppState.weather.current())
        assertEquals("22°", AppState.weather.current().weather()?.temperatureText())
        mvm.prefs.edit().putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", false).commit()
        mvm.weatherManager.publishState()
        assertEquals("71°", AppState.weather.current().weather()?.temperatureText())
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        println("STATE2 " + AppState.weather.current())
        println("HINTS " + mvm.screenNavigator.homeSettings().homeScreen.items.map { it.itemType })
        mvm.weatherManager.refreshIfStale(System.currentTimeMillis(), true)
        println("HINTS2 " + mvm.screenNavigator.homeSettings().homeScreen.items.map { it.itemType })
    }

    @Test
    fun consentAndConfig() {
        val app = ApplicationProvider.getApplicationContext<LauncherApplication>()
        assertEquals(false, CollectionSettings.get(app).isEnabled())
        app.mainViewModel.analytics.setEnabled(true)
        assertEquals(true, CollectionSettings.get(app).isEnabled())
        FirebaseRemoteConfig.Server.put("min_version", "150")
        val rc = app.mainViewModel.remoteConfig
        assertEquals(0L, rc.getLong("min_version"))
        rc.fetch(0).addOnCompleteListener { rc.activate() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(150L, rc.getLong("min_version"))
        println("UPDATE " + UpdateHelper.isUpdateRequired(rc))
        val hsi = app.mainViewModel.screenNavigator.homeSettings().hsiManager
        hsi.refresh()
        println("HINTS " + app.mainViewModel.screenNavigator.homeSettings().homeScreen.items.map { it.itemType })
        println("LOG " + app.mainViewModel.notificationManager.logBuilder())
    }
}
