/*
 * Groups screen refreshes and the home settings around mainViewModel. A navigator made with a
 * level above REFRESH_NONE acts in its constructor: icons are cleared first, then the shown screen
 * is rebuilt, so the new rows start with no icon. HomeSettings is built lazily, and only the
 * instance held by mainViewModel.screenNavigator keeps one; every other navigator forwards to it.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.HomeHsiManager

/**
 * Screen refreshes and the home screen's settings. A ScreenNavigator made with a refresh level
 * refreshes at once: [REFRESH_SCREEN] rebuilds the shown screen, [REFRESH_ICONS] (after the icon
 * pack or icon shape changed) also drops every loaded item icon so that the rows load them anew.
 * mainViewModel.screenNavigator is made with [REFRESH_NONE].
 */
class ScreenNavigator(private val mainViewModel: MainViewModel, refreshLevel: Int) {

    init {
        // Levels nest through >=: level 2 drops icons and rebuilds, level 1 only rebuilds, and
        // level 0 does neither.
        if (refreshLevel >= REFRESH_ICONS) dropIcons()
        if (refreshLevel >= REFRESH_SCREEN) mainViewModel.screenManager.refresh()
    }

    val currentScreen: ScreenType?
        get() = mainViewModel.screenManager.currentScreen

    /**
     * Lazy, so a navigator that never reaches homeSettings as the shared instance never builds
     * one.
     */
    private val settings by lazy { HomeSettings(mainViewModel) }

    /** The one set of home settings, which every navigator shares. */
    fun homeSettings(): HomeSettings {
        val shared = mainViewModel.screenNavigator
        return if (shared === this) settings else shared.homeSettings()
    }

    /** The rows then load each icon anew (ItemInfo.setImageAsync). */
    private fun dropIcons() {
        val itemInfoManager = mainViewModel.itemInfoManager
        // Before the infos are loaded there are no icons to drop.
        if (!itemInfoManager.isLoaded()) return
        for (itemInfo in itemInfoManager.getAppItemInfos() + itemInfoManager.getShortcutInfos()) {
            itemInfo.image = null
            itemInfo.isImageLoaded = false
        }
    }

    /** The home screen's hints and its usage statistics. */
    class HomeSettings(mainViewModel: MainViewModel) {
        /** The hints the home screen shows. */
        val homeScreen = HomeScreen(mainViewModel)
        val hsiManager = HomeHsiManager(mainViewModel, homeScreen)
        val usageStats = UsageStats(mainViewModel)

        init {
            // The hints show on the home screen, which is rebuilt when they come or go.
            homeScreen.onChanged = {
                val screenManager = mainViewModel.screenManager
                (screenManager.currentScreen as? FavoritesScreen)?.let { screenManager.onScreenChanged(it) }
            }
        }
    }

    /** The usage of the stored apps. */
    class UsageStats(private val mainViewModel: MainViewModel) {
        /**
         * Usage above this counts as often used: the share of all usage that the usage ranking asks
         * for, 12 % with LIMIT_MOST_USED_APPS and 3.5 % without. For a total of 200 it is 24 or 7.
         */
        val threshold: Int
            get() {
                val itemInfoManager = mainViewModel.itemInfoManager
                val total = if (itemInfoManager.isLoaded()) itemInfoManager.getAppItemInfos().sumOf { it.getUsage() } else 0
                // Example with LIMIT_MOST_USED_APPS off and summed usage 350: 350 × 0.035 = 12.25,
                // truncated by toInt to 12. Before the infos are loaded the total is 0, so the
                // threshold is 0.
                val share = if (mainViewModel.prefs.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)) 0.12 else 0.035
                return (total * share).toInt()
            }
    }

    companion object {
        const val REFRESH_NONE = 0
        const val REFRESH_SCREEN = 1
        const val REFRESH_ICONS = 2
    }
}
