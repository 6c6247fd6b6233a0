/*
 * Runs the home screen's hint rows under Robolectric and checks when each hint type appears or
 * disappears. The tests change the device state, such as the preferred home activity, notification
 * access and badging, stored preference codes, global settings, build properties and the remote
 * config server. They then ask the view model's hint manager to refresh one type or all types and
 * read the item types shown on the home screen. One test moves the manager's private last-refresh
 * time to probe its six-hour limit. Another drives the remote-config fetch into UpdateHelper and
 * resets its cached static answer by reflection.
 */
package dralalio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dralalio.launcher.TestSupport.mainViewModel
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.savesystem.RemoteConfigHelper
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.HomeHsiManager
import dralalio.launcher.util.UpdateHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class HintsTest {
    private val context get() = TestSupport.context
    /**
     * These are getters rather than stored values, so each access reads the current view model
     * held by TestSupport.
     */
    private val settings get() = mainViewModel.screenNavigator.homeSettings()
    private val manager get() = settings.hsiManager

    /**
     * Returns the item types in display order, which lets the asserts compare the exact sequence
     * of hint types.
     */
    private fun hints() = settings.homeScreen.items.map { it.itemType }

    /**
     * commit() writes at once, so the next refresh already reads the new value.
     */
    private fun putInt(key: String, value: Int) = mainViewModel.prefs.edit().putInt(key, value).commit()

    /**
     * Runs after every test, so fake server values and a cached update answer never leak into the
     * next test.
     */
    @After
    fun forgetRemoteConfig() {
        FirebaseRemoteConfig.Server.clear()
        cachedAnswer(null)
    }

    /**
     * set(null, …) writes the static field, and null means no answer is cached, so the next
     * isUpdateRequired call has to recompute.
     */
    private fun cachedAnswer(value: Boolean?) = UpdateHelper::class.java.getDeclaredField("cachedUpdateRequired")
            .apply { isAccessible = true }.set(null, value)

    @Test
    fun hint0ShowsUntilThisAppIsTheDefaultHome() {
        val pm = context.packageManager
        // This filter matches a home-screen intent, so making another activity preferred for it
        // means this launcher is not the default home.
        val filter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        val other = ComponentName("com.example.otherhome", "com.example.otherhome.Home")
        shadowOf(pm).addActivityIfNotPresent(other)
        shadowOf(pm).addIntentFilterForActivity(other, filter)
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, other)
        val controller = TestSupport.startHome()
        val list = controller.get().findViewById<RecyclerView>(R.id.recycler_view)!!
        val hint = context.getString(R.string.system_hsi_default_home)
        assertTrue(hint in TestSupport.texts(list))
        // Moves the preference to HomeActivity, and the pause/resume cycle re-evaluates the hint
        // before layout rebuilds the rows that are read.
        pm.clearPackagePreferredActivities(other.packageName)
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, ComponentName(context, HomeActivity::class.java))
        controller.pause().resume()
        TestSupport.layout(controller.get())
        assertFalse(hint in TestSupport.texts(list))
    }

    @Test
    fun notificationHintsFollowAccessBadgesAndTheListener() {
        val notifications = mainViewModel.notificationManager
        // With notification access not granted, a full refresh shows hint 1 but not hint 2.
        manager.refresh()
        assertTrue(1 in hints())
        assertFalse(2 in hints())
        notifications.setAccessGranted(true)
        // With access granted and badging set to 0, refreshing types 1 to 3 leaves exactly [2, 3]
        // among types up to 3.
        Settings.Secure.putInt(context.contentResolver, "notification_badging", 0)
        listOf(1, 2, 3).forEach(manager::refreshHsiType)
        assertEquals(listOf(2, 3), hints().filter { it <= 3 })
        // After the listener connects and badging is switched on, none of hints 1 to 3 remains.
        Robolectric.setupService(NotificationListener::class.java).onListenerConnected()
        Settings.Secure.putInt(context.contentResolver, "notification_badging", 1)
        listOf(2, 3).forEach(manager::refreshHsiType)
        assertTrue(hints().none { it <= 3 })
        notifications.setAccessGranted(false)
        // Access is revoked again, yet hint 1 stays hidden because the device now reports low RAM.
        shadowOf(context.getSystemService(android.app.ActivityManager::class.java)).setIsLowRamDevice(true)
        manager.refreshHsiType(1)
        assertFalse(1 in hints())
    }

    @Test
    fun changelogMostUsedAndDeviceHints() {
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.startHome()
        // Stored code 137, an animator scale of 2, and a Huawei EMUI property make hints 9, 10 and
        // 11 show. Hint 4 stays out while the most-used list is empty.
        putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 137)
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 2f)
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0")
        listOf(4, 9, 10, 11).forEach(manager::refreshHsiType)
        assertEquals(listOf(9, 10, 11), hints().filter { it in listOf(4, 9, 10, 11) })
        // Filling the most-used list with every app item makes hint 4 appear.
        mainViewModel.itemLists.mostUsed().setItems(mainViewModel.itemInfoManager.getAppItemInfos())
        manager.refreshHsiType(4)
        assertTrue(4 in hints())
        // Turning off the tutorial flag, storing code 138, restoring a scale of 1 and clearing the
        // EMUI property hides all four types.
        mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", false).commit()
        putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 138)
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        ShadowSystemProperties.override("ro.build.version.emui", "")
        listOf(4, 9, 10, 11).forEach(manager::refreshHsiType)
        assertTrue(hints().none { it in listOf(4, 9, 10, 11) })
    }

    @Test
    fun fullRefreshRunsAtMostEverySixHours() {
        // The first full refresh shows hint 1 and no changelog hint.
        manager.refresh()
        assertTrue(1 in hints())
        assertFalse(9 in hints())
        mainViewModel.notificationManager.setAccessGranted(true)
        putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 100)
        // A refresh right after this still drops hint 1 once access is granted, but it does not
        // yet show hint 9 for stored code 100.
        manager.refresh()
        assertFalse(1 in hints())
        assertFalse(9 in hints())
        val last = HomeHsiManager::class.java.getDeclaredField("lastRefreshTime").apply { isAccessible = true }
        // 6 × 3,600,000 = 21,600,000 ms. Adding 60,000 ms puts the last refresh 5 h 59 min ago,
        // inside the limit, so hint 9 stays hidden.
        last.set(manager, System.currentTimeMillis() - 6 * 3_600_000L + 60_000L)
        manager.refresh()
        assertFalse(9 in hints())
        // Now the last refresh was 6 h and 1 s ago, so the full refresh runs and hint 9 appears.
        last.set(manager, System.currentTimeMillis() - 6 * 3_600_000L - 1_000L)
        manager.refresh()
        assertTrue(9 in hints())
    }

    @Test
    fun updateIsRequiredByMinVersionBlacklistOrDate() {
        // Each case resets the fake server, fetches, lets main-looper callbacks finish, and then
        // clears the cache so the answer reflects only this fetch.
        fun required(minVersion: String?, blacklist: String?): Boolean {
            FirebaseRemoteConfig.Server.clear()
            minVersion?.let { FirebaseRemoteConfig.Server.put("min_version", it) }
            blacklist?.let { FirebaseRemoteConfig.Server.put("blacklisted_versions", it) }
            RemoteConfigHelper.fetchRemoteConfig(mainViewModel)
            shadowOf(Looper.getMainLooper()).idle()
            cachedAnswer(null)
            // An absent min_version reads as 0.
            assertEquals(minVersion?.toLong() ?: 0L, mainViewModel.remoteConfig.getLong("min_version"))
            return UpdateHelper.isUpdateRequired(mainViewModel.remoteConfig)
        }
        // The start's own fetch finishes first, so each case's fetch asks the server.
        shadowOf(Looper.getMainLooper()).idle()
        // A minimum of 150 requires an update and 149 does not, so the installed version lies
        // between them.
        assertTrue(required("150", null))
        assertFalse(required("149", null))
        // "140,149" matches as a blacklist entry, but "140, 149" does not, so entries are not
        // trimmed of spaces. "148,150" misses.
        assertTrue(required("100", "140,149"))
        assertFalse(required("100", "140, 149"))
        assertFalse(required("100", "148,150"))
        // With neither key set, an update is still required.
        assertTrue(required(null, null))
        // The cache is not cleared after this fetch, so the earlier true answer stands, even
        // though min_version 100 without a matching blacklist gave false above.
        FirebaseRemoteConfig.Server.put("min_version", "100")
        RemoteConfigHelper.fetchRemoteConfig(mainViewModel)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UpdateHelper.isUpdateRequired(mainViewModel.remoteConfig))
    }
}
