package scratchhomeview

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.graphics.Point
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(android.app.WallpaperManager::class)
class QuietWallpaperShadow {
    @Implementation fun setWallpaperOffsets(token: android.os.IBinder?, x: Float, y: Float) { println("HV offsets $x $y") }
    @Implementation fun sendWallpaperCommand(token: android.os.IBinder?, action: String?, x: Int, y: Int, z: Int, extras: android.os.Bundle?) { println("HV tap $x $y") }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [QuietWallpaperShadow::class])
class HomeviewScratchTest {
    private fun install(context: Context, pkg: String, label: String) {
        val app = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label; flags = 0; enabled = true }
        val info = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app; nonLocalizedLabel = label; enabled = true; exported = true }
        val internal = LauncherActivityInfoInternal(info, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
        val lai = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context), ClassParameter.from(LauncherActivityInfoInternal::class.java, internal))
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), lai)
        shadowOf(context.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = pkg; applicationInfo = app })
    }

    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun layout(activity: HomeActivity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    @Test
    fun home() {
        val context = RuntimeEnvironment.getApplication()
        install(context, "com.example.camera", "Camera")
        install(context, "com.example.calc", "Calculator")
        install(context, "com.example.clock", "Clock")
        settle()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle()
        val activity = controller.get()
        layout(activity); settle(); layout(activity); settle()
        val mvm = LauncherApplication.getInstance(activity)
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        println("HV STATE " + mvm.homeController.state + " TEXTS " + texts(rv))
        val fab = activity.findViewById<FloatingActionButton>(R.id.large_fab)
        println("HV FAB drawable=" + fab.drawable + " vis=" + fab.visibility + " title=" + mvm.resourceState.toolbarTitle().value +
            " box=" + activity.findViewById<View>(R.id.toolbar_box).visibility + " handle=" + activity.findViewById<View>(R.id.scrollbar_handle).visibility)
        println("HV height=" + mvm.heightUtil.height + " width=" + mvm.heightUtil.width + " scrollable=" + mvm.scrollManager.isScrollable)
        fab.performClick(); settle(); layout(activity); settle()
        println("HV after fab: state " + mvm.homeController.state + " title=" + mvm.resourceState.toolbarTitle().value +
            " search=" + mvm.resourceState.searchVisible().value + " back=" + mvm.resourceState.backButtonVisible().value +
            " active=" + mvm.homeModel.searchActive().value + " box=" + activity.findViewById<View>(R.id.toolbar_box).visibility)
        val sv = activity.findViewById<androidx.appcompat.widget.SearchView>(R.id.toolbar_search_view)
        sv.setQuery("ca", false); settle(); layout(activity); settle()
        println("HV search TEXTS " + texts(rv))
        sv.setQuery("/screenshot", true); settle()
        println("HV screenshot listener=" + activity.findViewById<View>(R.id.screenshot_listener) + " state=" + mvm.homeController.state)
        activity.findViewById<View>(R.id.screenshot_listener)?.performClick(); settle(); Thread.sleep(300); settle()
        println("HV toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        activity.onBackPressed(); settle()
        println("HV after back: state " + mvm.homeController.state)
        for (action in listOf(0, 6, 7, 8, 16, 29, 30, 31, 32, 41, 40, 43, 99)) {
            activity.handleAction(action, if (action == 41) "hello" else if (action == 40) Point(1, 2) else null)
            settle()
            println("HV action $action ok")
        }
        for (action in listOf(2, 13, 14, 33, 34, 37, 9, 10, 38, 39, 15, 26, 36, 35, 3, 17, 18, 28)) {
            try {
                activity.handleAction(action, null); settle()
                println("HV action $action ok next=" + shadowOf(activity).nextStartedActivity)
            } catch (e: Throwable) { println("HV action $action FAILED $e"); e.printStackTrace() }
        }
        activity.handleAction(27, null); settle()
        println("HV recreated")
        controller.pause().stop().destroy()
        settle()
        println("HV destroyed")
    }
}
