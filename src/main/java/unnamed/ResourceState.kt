package unnamed

import android.content.res.ColorStateList
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.DrawableInfo

/**
 * What the home chrome shows for homeController's state and screen: the toolbar title (null hides
 * the toolbar box), the search field, the back button and the FAB icon (a BaseItemScreen's header
 * icon, else the screen's style icon).
 * The root states, home (1) and onboarding (-1), show the toolbar only when their screen has a
 * title and never the back button; the search states (5, 11, 12) show the search field.
 * The values follow the shown screen: they are worked out again each time screenManager shows a
 * screen or its title changes.
 */
class ResourceState(private val mainViewModel: MainViewModel) {
    private val toolbarTitle = MutableLiveData<CharSequence?>()
    private val searchVisible = MutableLiveData<Boolean>()
    private val backButtonVisible = MutableLiveData<Boolean>()
    private val fabIcon = MutableLiveData<DrawableInfo?>()
    private var following = false

    fun toolbarTitle(): LiveData<CharSequence?> = follow(toolbarTitle)

    fun searchVisible(): LiveData<Boolean> = follow(searchVisible)

    fun backButtonVisible(): LiveData<Boolean> = follow(backButtonVisible)

    fun fabIcon(): LiveData<DrawableInfo?> = follow(fabIcon)

    /** The list is clipped under the toolbar while the toolbar box shows. */
    fun clipsTopInset(): Boolean = toolbarTitle.value != null

    /** The FAB takes the accent colour; its icon the background colour. */
    fun tintFab(fab: FloatingActionButton, accentColor: Int, backgroundColor: Int) {
        fab.backgroundTintList = ColorStateList.valueOf(accentColor)
        ImageViewCompat.setImageTintList(fab, ColorStateList.valueOf(backgroundColor))
    }

    /** Works the values out again from homeController's state and screen. Main thread only. */
    private fun refresh() {
        val controller = mainViewModel.homeController
        val state = controller.state
        val screen = controller.getScreen() as? ScreenType
        val root = state == 1 || state == -1
        update(toolbarTitle, screen?.title ?: if (root) null else "")
        update(searchVisible, state == 5 || state == 11 || state == 12)
        update(backButtonVisible, !root)
        update(fabIcon, (screen as? BaseItemScreen)?.headerIcon ?: screen?.styleInfo)
    }

    private fun <T> update(data: MutableLiveData<T>, value: T) {
        if (data.value != value) data.value = value
    }

    private fun <T> follow(data: LiveData<T>): LiveData<T> {
        if (!following) {
            following = true
            mainViewModel.screenManager.screen.observeForever { refresh() }
            refresh()
        }
        return data
    }
}
