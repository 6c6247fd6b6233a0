/*
 * Drives the home screen through the codes posted on the view model's search-state event bus and
 * checks what each code opens or changes. A helper posts a code with or without a payload and then
 * lets queued work settle. The tests read the latest dialog, the next started activity, the text
 * of the home list, and stored preferences. The codes covered show the version, open the privacy
 * page, open settings, forward wallpaper taps, show overlay text, start a pinned activity for a
 * result, and answer the changelog dialog.
 */
package dralalio.launcher

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Point
import android.graphics.PointF
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.settings.ModernPreferencesActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppListItem

@RunWith(RobolectricTestRunner::class)
class HomeActionsTest {
    private val mvm get() = TestSupport.mainViewModel

    /**
     * A null payload uses postEvent and anything else uses postEventWithPayload. The settle call
     * gives the handling time to finish before the test asserts.
     */
    private fun post(code: Int, payload: Any? = null) {
        if (payload == null) mvm.searchState.postEvent(code) else mvm.searchState.postEventWithPayload(code, payload)
        TestSupport.settle(4)
    }

    /**
     * Lays out the activity first, so the RecyclerView has bound rows for their texts to be read.
     */
    private fun listTexts(home: HomeActivity): List<String> {
        TestSupport.layout(home)
        return TestSupport.texts(home.findViewById<RecyclerView>(R.id.recycler_view)!!)
    }

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call sees only starts
     * made since the last call, or null if there were none.
     */
    private fun startedClass(home: HomeActivity) = shadowOf(home).nextStartedActivity?.component?.className

    /** Action 13 posted on the bus opens WebViewActivity type 1, which loads the privacy policy; 9 shows the version. */
    @Test
    fun aCodePostedOnTheBusOpensItsPage() {
        val home = TestSupport.startHome().get()
        post(9)
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.endsWith("Version 0.9.11") })
        post(13)
        val intent = shadowOf(home).nextStartedActivity
        // The WebViewActivity is rebuilt from the exact started intent, so its WebView shows which
        // URL that intent led to.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val web = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals(page.getString(R.string.settings_web_privacy_policy_url), shadowOf(web).lastLoadedUrl)
    }

    /** Only the first settings opening hides the settings hint and stores SETTINGS_OPENED. */
    @Test
    fun firstSettingsOpenHidesTheHintOnce() {
        val home = TestSupport.startHome().get()
        val hint = home.getString(R.string.screens_settings_hint)
        assertTrue(listTexts(home).contains(hint))
        // The first opening starts settings, stores the flag, and removes the hint row.
        post(2)
        assertEquals(ModernPreferencesActivity::class.java.name, startedClass(home))
        assertTrue(mvm.prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))
        assertFalse(listTexts(home).contains(hint))
        // Forcing the hint value back to true and opening settings again leaves it true, so the
        // hint is cleared only on the first opening.
        mvm.homeModel.settingsHint().value = true
        post(2)
        assertEquals(ModernPreferencesActivity::class.java.name, startedClass(home))
        assertEquals(true, mvm.homeModel.settingsHint().value)
    }

    /** 40, 41 and 42 act only on a payload of their type; unknown codes and missing payloads do nothing. */
    @Test
    fun wrongPayloadsAndUnknownCodesDoNothing() {
        TestSupport.install("com.example.notes", "Notes")
        val home = TestSupport.startHome().get()
        WallpaperShadow.taps.clear()
        // A PointF payload and a missing payload are both ignored. Only an android.graphics.Point
        // reaches the wallpaper taps.
        post(40, PointF(3f, 4f))
        post(40)
        assertTrue(WallpaperShadow.taps.isEmpty())
        post(40, Point(3, 4))
        assertEquals(listOf(Point(3, 4)), WallpaperShadow.taps)

        val before = TestSupport.texts(home.rootView)
        val dialogBefore = ShadowDialog.getLatestDialog()
        // An Int payload for code 41 leaves the screen unchanged, while a String is shown as
        // overlay text.
        post(41, 41)
        assertEquals(before, TestSupport.texts(home.rootView))
        post(41, "Overlay text")
        assertTrue(TestSupport.texts(home.rootView).contains("Overlay text"))

        val activity = ActivityInfo().apply {
            packageName = "com.example.notes"; name = "com.example.notes.NewNote"; nonLocalizedLabel = "New note"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
        }
        // A raw ActivityInfo for code 42, and unknown code 99, start nothing and open no new
        // dialog.
        post(42, activity)
        post(99, activity)
        assertNull(shadowOf(home).nextStartedActivityForResult)
        assertNull(shadowOf(home).nextStartedActivity)
        assertSame(dialogBefore, ShadowDialog.getLatestDialog())
        // Wrapped in an ActivityItem, the same activity is started for a result with request code
        // 5411.
        post(42, AppListItem.ActivityItem(mvm, activity, home.packageManager, 7))
        val pin = shadowOf(home).nextStartedActivityForResult
        assertEquals("com.example.notes.NewNote", pin.intent.component!!.className)
        assertEquals(5411, pin.requestCode)
    }

    /** Tapping hint 9 shows the widgets changelog (39): both buttons store 149 and hide the hint; only the positive one opens settings. */
    @Test
    fun changelogDialogStoresVersion149FromEitherButton() {
        val key = "dralalio.launcher.key.CHANGELOG_VERSION_CODE"
        // Storing 100 before the start means the changelog hint is pending when the home screen
        // appears.
        mvm.prefs.edit().putInt(key, 100).commit()
        val home = TestSupport.startHome().get()
        val hint = home.getString(R.string.system_hsi_changelog)
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            // Each pass resets the code to 100 and refreshes type 9, so both buttons are tried
            // against the same starting state.
            mvm.prefs.edit().putInt(key, 100).commit()
            mvm.screenNavigator.homeSettings().hsiManager.refreshHsiType(9)
            assertTrue(listTexts(home).contains(hint))
            val list = home.findViewById<RecyclerView>(R.id.recycler_view)!!
            (0 until list.childCount).map(list::getChildAt).first { hint in TestSupport.texts(it) }.performClick()
            TestSupport.settle(4)
            // Tapping the hint only opens the dialog; the stored code is still 100 until a button
            // is pressed.
            assertEquals(100, mvm.prefs.getInt(key, 0))
            assertEquals(home.getString(R.string.changelog_widgets_title), TestSupport.texts(ShadowDialog.getLatestDialog().window!!.decorView).first())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog cannot be cancelled, so only a button press closes it.
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(button).performClick()
            TestSupport.settle(4)
            assertEquals(149, mvm.prefs.getInt(key, 0))
            assertFalse(listTexts(home).contains(hint))
            // Only the positive button leads to settings. After the negative one, startedClass
            // returns null.
            val opened = if (button == DialogInterface.BUTTON_POSITIVE) ModernPreferencesActivity::class.java.name else null
            assertEquals(opened, startedClass(home))
        }
    }
}
