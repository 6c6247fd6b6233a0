/*
 * Gives the home activity its observable state, mostly by delegating: search activity and the
 * event bus live in mainViewModel.searchState, and whether typing searches is decided by the shown
 * screen. Only the scrollbar handle and settings hint flags are kept here. Each is read from
 * preferences once, on first access, and later preference changes do not reach it.
 */
package dralalio.launcher.core

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.ui.HomeActivity
import unnamed.ListScreen
import java.util.concurrent.atomic.AtomicInteger

/**
 * The home screen's own state: the event bus link, the search state (kept in SearchState), the
 * scrollbar handle, the settings hint and the usage level.
 */
class HomeModel(private val mainViewModel: MainViewModel) {
    private val handleEnabled by lazy {
        // The stored flag means hidden, so it is negated: when the key is absent, the handle
        // shows.
        MutableLiveData(!mainViewModel.prefs.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false))
    }
    private val settingsHint by lazy {
        MutableLiveData(!mainViewModel.prefs.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false))
    }
    private val usageSection = UsageSection()

    /** The usage level of all launches, as UpdateUsageRankingTask last ranked them. */
    class UsageSection {
        // AtomicInteger lets the level be written and read from different threads without a lock.
        val level = AtomicInteger()
    }

    /** From now on, events posted on the bus reach the activity's handleAction. */
    fun attach(activity: HomeActivity) = mainViewModel.searchState.observe(activity)

    /** The scrollbar handle shows unless HIDE_SCROLLBAR_IN_HOME is on. */
    fun handleEnabled(): MutableLiveData<Boolean> = handleEnabled

    fun searchActive(): MutableLiveData<Boolean> = mainViewModel.searchState.searchActive

    fun setSearchActive(active: Boolean) = mainViewModel.searchState.setSearchActive(active)

    /** Typed text reaches the shown screen only when that screen takes a search. */
    fun isSearchEnabled(): Boolean = (mainViewModel.homeController.getScreen() as? ListScreen)?.isSearchEnabled == true

    /** The hint to open settings shows until settings were opened once. */
    fun settingsHint(): MutableLiveData<Boolean> = settingsHint

    fun usageSection() = usageSection
}
