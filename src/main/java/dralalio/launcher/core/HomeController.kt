/*
 * Maps the home screen's numeric state to the screen ScreenManager shows, in both directions.
 * Setting state asks ScreenManager to show a screen, and onScreenShown then sets the state from
 * whatever screen actually appeared. Because of this round trip, currentState is written mostly by
 * onScreenShown and seldom by the setter. The navigator holds the back stack for navigateBack, and
 * the FAB and resume handlers only pick a target state and assign it.
 */
package dralalio.launcher.core

import dralalio.launcher.util.SwitchCaseException
import unnamed.BaseItemScreen
import unnamed.ClockHelper
import unnamed.FavoritesScreen
import unnamed.SearchItem
import unnamed.SearchScreen
import unnamed.TextSearchPanel

/**
 * The state of the home screen (mainViewModel.homeController) and the screen shown for it:
 * 1 home (the favourites screen, type 0), 5 search (SearchScreen), 11 an action screen
 * (screenManager.runAction, such as ApplyIconPackAction), 12 the text search panel, 13 home with the
 * info dialog, -1 onboarding (the attachment screen), and [STATE_SCREEN] for any other screen shown
 * through screenManager. It also takes the FAB's gestures and the search submit.
 */
class HomeController(private val mainViewModel: MainViewModel) {
    private val screenManager
        get() = mainViewModel.screenManager

    private val searchScreen by lazy { SearchScreen(mainViewModel) }
    private val textSearchPanel by lazy { TextSearchPanel(mainViewModel) }

    /**
     * Starts at home (1), before any screen has been shown.
     */
    private var currentState = 1

    /**
     * Setting a state shows its screen, and the state follows the shown screen ([onScreenShown]).
     * Home (1) forgets the back stack; setting it while home is shown rebuilds the home screen.
     */
    var state: Int
        get() = currentState
        set(value) {
            when (value) {
                1 -> showHome()
                5 -> screenManager.showScreen(searchScreen)
                // State 11 needs an action screen already set on screenManager; without one the
                // setter throws instead of showing something.
                11 -> screenManager.showScreen(screenManager.actionScreen ?: throw IllegalStateException("No action"))
                12 -> screenManager.showScreen(textSearchPanel)
                13 -> {
                    showHome()
                    // Written after showHome so that 13 is the state left behind, not the 1 that
                    // showing home sets.
                    currentState = 13
                    mainViewModel.searchState.postEvent(9)
                }
                -1 -> screenManager.showScreen(-1)
                else -> throw SwitchCaseException(value)
            }
        }

    private fun showHome() {
        mainViewModel.navigator.clear()
        // A home screen already on display (type 0) is refreshed in place and the state is set
        // here directly; otherwise showScreen(0) shows it and the state follows through
        // onScreenShown.
        if (screenManager.currentScreen?.type == 0) {
            currentState = 1
            screenManager.refresh()
        } else {
            screenManager.showScreen(0)
        }
    }

    /** The object behind the state: the shown screen (a SearchScreen in 5, a TextSearchPanel in 12). */
    fun getScreen(): Any? = screenManager.currentScreen

    /** The home screen, shown first if another screen is on display. */
    fun getAppsScreen(): FavoritesScreen {
        // Assigning state 1 runs showHome, after which the cast is expected to succeed; the cast
        // throws ClassCastException if the shown screen is still not a FavoritesScreen.
        if (screenManager.currentScreen !is FavoritesScreen) state = 1
        return screenManager.currentScreen as FavoritesScreen
    }

    /** The at-a-glance header (the clock). */
    fun getGlanceScreen(): ClockHelper = mainViewModel.clockHelper

    /** Told by screenManager whenever a screen is shown; the state follows the screen. */
    fun onScreenShown(screen: unnamed.ScreenType) {
        val old = currentState
        // Order matters: the search and panel checks come first, and the identity check picks the
        // action screen before its type is looked at, so an action screen of type 0 still maps to
        // 11, not 1.
        currentState = when {
            screen is SearchScreen -> 5
            screen is TextSearchPanel -> 12
            screen === screenManager.actionScreen -> 11
            screen.type == 0 -> 1
            screen.type == -1 -> -1
            else -> STATE_SCREEN
        }
        // Leaving the search clears it (which also saves the query in the history).
        if (old == 5 && currentState != 5) searchScreen.onClear()
        if (old == 12 && currentState != 12) textSearchPanel.onClear()
        // Entering search by any route marks search as active in the shared search state.
        if (currentState == 5) mainViewModel.homeModel.setSearchActive(true)
    }

    /**
     * Goes back one screen on the back stack, or home when none is left. Returns false when home
     * was already shown.
     */
    fun navigateBack(): Boolean {
        if (currentState == 1) return false
        val previous = mainViewModel.navigator.pop()
        // A popped home entry goes through state 1 instead of showScreen, so the back stack is
        // cleared as usual; with a stack of [home, folder] seen from a widget screen, the folder
        // is popped and shown.
        if (previous == null || previous.type == 0) state = 1 else screenManager.showScreen(previous)
        return true
    }

    /** Leaves any other state for home; at home nothing changes. */
    fun close() {
        if (currentState != 1) state = 1
    }

    /** Home again, built anew. */
    fun reset() {
        state = 1
    }

    /**
     * The FAB: a screen that works on items commits its work and returns home; at home it opens the
     * search; elsewhere it returns home.
     */
    fun onFabClick() {
        val screen = screenManager.currentScreen
        when {
            // BaseItemScreen is checked before the state, so an item screen commits its work even
            // while the state is 1.
            screen is BaseItemScreen -> {
                screen.refresh()
                state = 1
            }
            currentState == 1 -> state = 5
            else -> state = 1
        }
    }

    /** An upward fling on the FAB opens the search from home; returns whether it did. */
    fun onFabFling(): Boolean {
        if (currentState != 1) return false
        state = 5
        return true
    }

    /** A long press on the FAB opens settings. */
    fun onFabLongPress() {
        mainViewModel.searchState.postEvent(2)
    }

    /** Opens the top search result. */
    fun onSearchSubmit() {
        (searchScreen.items.firstOrNull { it is SearchItem } as? SearchItem)?.open(null)
    }

    /** The home activity is in front: home is shown the first time, and the hints are refreshed. */
    fun onResume() {
        // Home is shown only when no screen is current yet; later resumes keep the shown screen.
        if (screenManager.currentScreen == null) state = 1
        mainViewModel.screenNavigator.homeSettings().hsiManager.refresh()
    }

    companion object {
        /** Any other screen shown through screenManager (hidden apps, folders, widgets...). */
        const val STATE_SCREEN = 3
    }
}
