package scratchscreens

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.SearchScreen

@RunWith(RobolectricTestRunner::class)
class ScreensScratchTest {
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
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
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
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        settle()
        val mvm = LauncherApplication.getInstance(activity)
        println("STATE " + mvm.homeController.state + " screen " + mvm.screenManager.currentScreen + " items " + mvm.screenManager.currentScreen?.items)
        println("TEXTS " + texts(rv))
        mvm.homeController.state = 5
        (mvm.homeController.getScreen() as SearchScreen).setQuery("c")
        settle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        println("SEARCH c " + texts(rv))
        (mvm.homeController.getScreen() as SearchScreen).setQuery("lc")
        settle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        println("SEARCH lc " + texts(rv))
        mvm.homeController.state = 1
        settle()
        mvm.screenManager.showScreen(2)
        settle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        println("HIDDEN " + mvm.homeController.state + " " + texts(rv))
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).contains("Camera") }
        row.performClick()
        settle()
        println("HIDDEN after " + mvm.feedManager.hidden.items)
        mvm.homeController.onFabClick()
        settle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        println("HOME after hide " + mvm.homeController.state + " " + texts(rv))
        val calc = (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).contains("Calculator") }
        calc.performClick()
        settle()
        println("STARTED " + shadowOf(activity).nextStartedActivity)
    }
}
