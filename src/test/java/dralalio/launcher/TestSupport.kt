/*
 * Shared Robolectric helpers for the launcher tests: seeding fake launcher apps, pumping the main
 * looper while background threads finish, starting and laying out HomeActivity, and walking view
 * trees for texts and dialog lists. Tests call install before startHome. startHome waits for the
 * database and settles. After each action, tests use settle or waitFor so that posted work is done
 * before they assert. All state lives in Robolectric's per-test application and shadows, reached
 * through context.
 */
package dralalio.launcher

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** What the tests share: installing launcher apps, letting the app settle, starting the home screen. */
object TestSupport {
    /**
     * Read on each access, so it always follows the application of the current test.
     */
    val context: LauncherApplication get() = RuntimeEnvironment.getApplication() as LauncherApplication
    val mainViewModel: MainViewModel get() = context.mainViewModel

    /** Installs a launcher app (package, MAIN activity `<pkg>.Main`) in Robolectric's package manager and LauncherApps. */
    fun install(pkg: String, label: String, context: Context = this.context) {
        val app = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label; enabled = true }
        val info = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; applicationInfo = app; nonLocalizedLabel = label; enabled = true; exported = true
        }
        // The internal info carries the activity, an incremental-install state and the current
        // user. LauncherActivityInfo is then built by reflection through its (Context,
        // LauncherActivityInfoInternal) constructor.
        val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
        val activityInfo = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(LauncherActivityInfoInternal::class.java, internal))
        // Registering the app with both LauncherApps and the package manager lets both kinds of
        // lookup see it.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), activityInfo)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    }

    /** Runs the main looper and lets background work (database, loaders) finish. */
    fun settle(rounds: Int = 20) {
        // Each round idles the main looper, then sleeps 25 ms so other threads can post more work.
        // The final idle runs whatever they posted during the last sleep. The default 20 rounds
        // wait at least 500 ms.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // Checks the condition right after each idle, up to 800 times with 25 ms sleeps, about 20
        // s. It returns at once when the condition holds, otherwise it fails with the given
        // description.
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /** Starts HomeActivity as the app starts it, once the database is open, and lays it out on a phone-sized window. */
    fun startHome(): ActivityController<HomeActivity> {
        // HomeActivity is built only once the database is ready, and settle then lets the work it
        // started finish.
        waitFor("the database") { mainViewModel.startupManager.isDatabaseReady }
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        layout(controller.get())
        return controller
    }

    fun layout(activity: HomeActivity) {
        // 1080 x 1920 px is 360 x 640 dp at density 3. Measuring and laying out twice, with
        // settling in between, measures again any content that arrived after the first pass.
        repeat(2) {
            val root = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            settle(4)
        }
    }

    /** The visible texts under [view], in layout order. */
    fun texts(view: View, out: MutableList<String> = ArrayList()): List<String> {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there. Children
        // are visited in index order, and empty texts are skipped.
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /** The list of the dialog shown last (a choice dialog). */
    fun dialogList(): ListView = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none, in
     * which case dialogList's !! fails the test.
     */
    private fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /**
     * One entry per list position, taken from each adapter item's toString.
     */
    fun labels(list: ListView) = (0 until list.count).map { list.adapter.getItem(it).toString() }

    /** Taps entry [index] of a dialog's list and lets the app settle. */
    fun choose(list: ListView, index: Int) {
        shadowOf(list).performItemClick(index)
        settle(4)
    }
}
