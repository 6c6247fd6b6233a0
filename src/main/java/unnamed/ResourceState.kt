/*
 * Turns homeController's state and the shown screen into four LiveData values for the home chrome,
 * plus a FAB tint helper. Nothing is watched until one of the four getters is first called. follow
 * then observes screenManager.screen forever, registers the HOME_SEARCH listener and runs refresh
 * once. Each refresh reads the state, the screen and the preference anew and writes only the
 * values that changed.
 */
package unnamed

import android.content.SharedPreferences
import android.content.res.ColorStateList
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.DrawableInfo

/**
 * What the home chrome shows for homeController's state and screen:
 * - the toolbar title (null hides the toolbar box): the screen's title; the home state (1) has no
 *   toolbar unless HOME_SEARCH puts the search field on it, and onboarding (-1) none;
 * - the search field: in the search states (5, 11, 12), and at home with HOME_SEARCH;
 * - the back button: everywhere but home and onboarding;
 * - the FAB icon: a BaseItemScreen's own FAB icon, else the screen's style icon, else search at
 *   home and home elsewhere, as the FAB's click does (HomeController.onFabClick).
 * The values follow the shown screen: they are worked out again each time screenManager shows a
 * screen or its title changes, and when HOME_SEARCH changes.
 */
class ResourceState(private val mainViewModel: MainViewModel) {
    /**
     * Null hides the toolbar box. An empty string keeps the box without a title, as at home with
     * HOME_SEARCH or in a search state whose screen has no title.
     */
    private val toolbarTitle = MutableLiveData<CharSequence?>()
    private val searchVisible = MutableLiveData<Boolean>()
    private val backButtonVisible = MutableLiveData<Boolean>()
    private val fabIcon = MutableLiveData<DrawableInfo?>()
    /**
     * Set by the first follow call, so the observer and the listener are added once however many
     * getters are read.
     */
    private var following = false
    private var refreshed = false

    /** Held here, as SharedPreferences keeps its listeners only weakly. */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == HOME_SEARCH) refresh()
    }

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

    /**
     * The four values are written in a fixed order: title, search, back and FAB icon. Observers
     * hear them in that order.
     */
    private fun refresh() {
        val controller = mainViewModel.homeController
        val state = controller.state
        val screen = controller.getScreen() as? ScreenType
        // HOME_SEARCH counts only in state 1; in any other state the preference is not read.
        val homeSearch = state == 1 && mainViewModel.prefs.getBoolean(HOME_SEARCH, false)
        val search = state == 5 || state == 11 || state == 12 || homeSearch
        val root = state == 1 || state == -1
        // Example: state 5 with no screen title gives root false, so the title is an empty string
        // and the back button shows. State 1 without HOME_SEARCH and no title gives null, which
        // hides the toolbar.
        update(toolbarTitle, screen?.title ?: if (root && !homeSearch) null else "")
        update(searchVisible, search)
        update(backButtonVisible, !root)
        // The first non-null wins. With no screen, state 1 gets the search icon and every other
        // state the home icon.
        update(fabIcon, (screen as? BaseItemScreen)?.fabIcon ?: screen?.styleInfo
                ?: DrawableInfo(mainViewModel.context,
                        if (state == 1) R.drawable.ic_outline_search_24dp else R.drawable.ic_outline_home_24dp))
        refreshed = true
    }

    /** Sets a changed value; the first time every value is set, so observers hear a null too. */
    private fun <T> update(data: MutableLiveData<T>, value: T) {
        // Setting value needs the main thread, so refresh must only be reached from it.
        if (!refreshed || data.value != value) data.value = value
    }

    private fun <T> follow(data: LiveData<T>): LiveData<T> {
        if (!following) {
            following = true
            // observeForever delivers the current value at once if a screen was already shown, so
            // refresh may run here and again below. The second pass changes nothing because equal
            // values are skipped.
            mainViewModel.screenManager.screen.observeForever { refresh() }
            mainViewModel.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
            refresh()
        }
        return data
    }

    private companion object {
        const val HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
    }
}
