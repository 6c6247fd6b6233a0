/*
 * Installs three launcher apps, starts the home screen through the shared helpers, prints the
 * texts visible in the home list and checks that the three labels are among them.
 */
package dralalio.launcher

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The README's start: HomeActivity with three launcher apps installed, printing what the home list shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartExample {
    @Test
    fun homeListShowsTheInstalledApps() {
        TestSupport.install("com.example.camera", "Camera")
        TestSupport.install("com.example.calculator", "Calculator")
        TestSupport.install("com.example.clock", "Clock")
        val home = TestSupport.startHome().get()
        val labels = TestSupport.texts(home.findViewById<RecyclerView>(R.id.recycler_view)!!)
        println("Home list shows: " + labels.joinToString(", "))
        // containsAll allows extra texts in the list and ignores their order, and on failure the
        // message prints the whole list.
        assertTrue(labels.toString(), labels.containsAll(listOf("Camera", "Calculator", "Clock")))
    }
}
