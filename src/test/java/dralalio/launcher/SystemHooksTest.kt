/*
 * Checks the launcher's system hooks: analytics consent switching crash collection on and off, the
 * notification-access dialogs, the broadcast that reports the shown screen, and the
 * default-launcher flow that toggles FakeActivity. Each test starts home through TestSupport,
 * drives the view model or taps a dialog, then reads Robolectric shadows to see the effect. Those
 * shadows are dialogs, logs, broadcasts, started activities and component states. Dialog answers
 * go through answer, which taps the latest AlertDialog and settles, so work caused by the tap runs
 * before the asserts.
 */
package dralalio.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.crashlytics.android.CrashlyticsInitProvider
import dralalio.launcher.TestSupport.mainViewModel
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.FakeActivity
import dralalio.launcher.util.KotlinUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SystemHooksTest {
    private val context get() = TestSupport.context

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Two settle rounds let work posted by the click run before the caller asserts, including
        // any dialog that follows.
        TestSupport.settle(2)
    }

    /**
     * Starts the crash-collection content provider afresh and reports whether it logged that
     * collection started. ShadowLog is cleared first, so only this run's log lines count.
     */
    private fun collectionStarts(): Boolean {
        // The default handler is saved here and restored after the provider starts, so any handler
        // the provider installs does not outlive this check.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        ShadowLog.clear()
        Robolectric.setupContentProvider(CrashlyticsInitProvider::class.java)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        return ShadowLog.getLogsForTag("CrashlyticsInitProvider").any { it.msg == "Crash collection started" }
    }

    @Test
    fun consentInTheAnalyticsDialogTurnsCrashCollectionOnAndOff() {
        val home = TestSupport.startHome().get()
        assertFalse(collectionStarts())
        mainViewModel.analytics.requestConsent(home)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(collectionStarts())
        // A refusal after an earlier consent must turn collection off again on the next provider
        // start.
        mainViewModel.analytics.requestConsent(home)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(collectionStarts())
    }

    @Test
    fun accessDialogsSetAndRevokeTheGrantedFlag() {
        val controller = TestSupport.startHome()
        val notifications = mainViewModel.notificationManager
        val hints = mainViewModel.screenNavigator.homeSettings().homeScreen
        // Event 15 is expected to raise the access dialog. Accepting it sets the granted flag and
        // starts the notification-listener settings screen.
        mainViewModel.searchState.postEvent(15)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(notifications.isAccessGranted())
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
        // While access is granted, pausing and resuming home must leave no itemType 1 entry among
        // the home screen items.
        controller.pause().resume()
        assertFalse(hints.items.any { it.itemType == 1 })
        // From here each round takes two answers. After a negative on the first dialog a second
        // one follows. Positive there keeps access granted; a second negative revokes it and
        // brings the itemType 1 entry back.
        mainViewModel.searchState.postEvent(15)
        answer(AlertDialog.BUTTON_NEGATIVE)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(notifications.isAccessGranted())
        mainViewModel.searchState.postEvent(15)
        answer(AlertDialog.BUTTON_NEGATIVE)
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(notifications.isAccessGranted())
        assertTrue(hints.items.any { it.itemType == 1 })
    }

    @Test
    fun kustomGetsTheShownScreenMapped() {
        val controller = TestSupport.startHome()
        // Reads the value of the most recent SEND_VAR broadcast. 99 comes back only if the extra
        // is absent, so an absent extra fails every assert below.
        fun sent() = shadowOf(context).broadcastIntents.last { it.action == "org.kustom.action.SEND_VAR" }
                .getIntExtra("org.kustom.action.VAR_VALUE", 99)
        // Worked mapping: the first screen sends 0, showScreen(1) sends 1, showScreen(13) sends 2,
        // and pausing home sends -1.
        assertEquals(0, sent())
        mainViewModel.screenManager.showScreen(1)
        assertEquals(1, sent())
        mainViewModel.screenManager.showScreen(13)
        assertEquals(2, sent())
        controller.pause()
        assertEquals(-1, sent())
    }

    @Test
    fun settingTheDefaultLauncherEnablesFakeActivityOnlyWhileHomeStarts() {
        val pm = context.packageManager
        val fake = ComponentName(context, FakeActivity::class.java)
        val states = ArrayList<Int>()
        // Records FakeActivity's enabled state at the moment an activity is started. It returns
        // itself as the application context, so code that takes the application context still
        // reaches the recording startActivity.
        val recording = object : ContextWrapper(context) {
            override fun getApplicationContext(): Context = this
            override fun startActivity(intent: Intent) {
                states.add(pm.getComponentEnabledSetting(fake))
                super.startActivity(intent)
            }
        }
        KotlinUtil.openHomeSettings(MainViewModel(recording))
        // Exactly one start is seen, and FakeActivity is enabled at that moment. Afterwards it is
        // back to the default state, and the started intent carries the home category.
        assertEquals(listOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED), states)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(fake))
        assertTrue(shadowOf(context).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }
}
