package dralalio.launcher.util

import dralalio.launcher.core.MainViewModel
import unnamed.HomeScreen
import unnamed.HsiInfo

class HomeHsiManager(
    private val mainViewModel: MainViewModel,
    private val homeScreen: HomeScreen
) {

    private val context = mainViewModel.context

    // Six hours
    private val refreshIntervalMs: Int = 6 * 60 * 60 * 1000

    // The time in milliseconds that [refresh] was last executed.
    private var lastRefreshTime = 0L

    // Holds all the active HSIs
    private var hsiList = ArrayList<HsiInfo>(0)

    /**
     * This in-depth search is to re-create the hsiList only every [refreshIntervalMs].
     */
    private fun populateHsiList() {
        // Set up a mutable list of the HSI types
        val hsiTypes = mutableListOf(0, 1, 2, 4, 7, 6, 9, 10, 11)

        // Iterate backwards so removing doesn't shift the elements still to be checked
        for (i in hsiTypes.size - 1 downTo 0) {
            // Unsupported types are dropped before any HsiInfo is created for them.
            if (!isHsiSupported(hsiTypes[i])) {
                hsiTypes.removeAt(i)
            }
        }

        // The first time this method is called can do a simpler HSI creation and check if enabled
        // Otherwise can be more micro and check if the HSI already exists within hsiList
        // If not, create it and check if it's enabled
        if (hsiList.isEmpty()) {
            // Create a new list and add the hsiInfos to it
            hsiList = ArrayList(hsiTypes.size)
            hsiTypes.forEach { type ->
                HsiInfo(mainViewModel, this@HomeHsiManager, type).also { hsiInfo ->
                    // Try to populate the enabled field
                    val enabled = isHsiEnabled(type)
                    hsiInfo.isEnabled = enabled

                    // If it's enabled, add it to the homescreen
                    if (enabled) {
                        // Disabled entries are still kept in hsiList so later updates can show
                        // them.
                        homeScreen.setHsiVisible(hsiInfo, true)
                    }

                    hsiList.add(hsiInfo)
                }
            }

        } else {
            // This branch only adds entries. Types that lost support are removed by updateHsiList
            // or refreshHsiType.
            hsiTypes.forEach { type ->
                val dummyInfo = HsiInfo(mainViewModel, this@HomeHsiManager, type)

                // If the HSI of this type hasn't been added before, then create it
                if (!hsiList.contains(dummyInfo)) {

                    // Try to populate the enabled field
                    val enabled = isHsiEnabled(type)
                    dummyInfo.isEnabled = enabled

                    // If it's enabled, add it to the homescreen
                    if (enabled) {
                        homeScreen.setHsiVisible(dummyInfo, true)
                    }

                    hsiList.add(dummyInfo)
                }
            }
        }
    }

    /**
     * Custom method to update the list of HSI's by looping
     * through them and removing unsupported or updating them
     * with new visibility values.
     */
    private fun updateHsiList() {
        // Iterate in reverse order so unsupported HSI's can be removed while looping
        for (i in hsiList.size - 1 downTo 0) {
            hsiList[i].let {
                val isSupported = isHsiSupported(it.type)
                val isEnabled = isHsiEnabled(it.type)

                // If it's still supported, update the enabled value
                // Otherwise, remove it
                if (isSupported) {
                    if (isEnabled != it.isEnabled) {
                        // Update the enabled value
                        it.isEnabled = isEnabled

                        // Add or remove it to the homescreen
                        homeScreen.setHsiVisible(it, isEnabled)
                    }
                } else {
                    // If it was enabled before, remove it from the homescreen
                    if (it.isEnabled) {
                        // Hidden before being dropped so the home screen doesn't keep an entry no
                        // longer tracked here.
                        homeScreen.setHsiVisible(it, false)
                    }

                    // Remove the HSI as it's no longer active
                    hsiList.removeAt(i)
                }
            }
        }

        if (hsiList.isEmpty()) {
            // The backing array is trimmed only once the list is empty.
            hsiList.trimToSize()
        }
    }

    fun refreshHsi(infoHSI: HsiInfo) {
        refreshHsiType(infoHSI.type)
    }

    fun refreshHsiType(type: Int) {
        // If it's supported, define it since it's used multiple times below.
        val isSupported = isHsiSupported(type)

        // If it's not supported and there aren't even any HSI items in the list, return
        if (!isSupported && hsiList.isEmpty()) {
            // An unsupported type with a non-empty list still continues, so an existing entry gets
            // removed.
            return
        }

        // Define the enabled value
        val isEnabled = isHsiEnabled(type)

        // First see if it can be found within the list
        val hsiIndex = hsiList.indexOfFirst { it.type == type }

        // If so, modify the item
        // Otherwise check if it should be added
        if (hsiIndex != -1) {
            val hsiItem = hsiList[hsiIndex]

            if (isSupported) {
                // If it's previously had a different value, update it
                if (hsiItem.isEnabled != isEnabled) {
                    hsiItem.isEnabled = isEnabled

                    // Add or remove from home screen
                    homeScreen.setHsiVisible(hsiList[hsiIndex], isEnabled)
                }
            } else {
                // Remove the HSI Item from the list since it's no longer supported
                hsiList.removeAt(hsiIndex)

                // If it was enabled before, remove it from the homescreen
                if (hsiItem.isEnabled) {
                    homeScreen.setHsiVisible(hsiItem, false)
                }
            }

        } else if (isSupported) {
            // It's not already been created, so create it
            HsiInfo(mainViewModel, this, type).let { hsiInfo ->

                // Try to populate the enabled field
                hsiInfo.isEnabled = isEnabled

                // Add it to the main list
                hsiList.add(hsiInfo)

                // If it's enabled, add it to the homescreen
                if (isEnabled) {
                    homeScreen.setHsiVisible(hsiInfo, true)
                }
            }
        }
    }

    /**
     * Gets the current enabled state of a given HSI type.
     */
    private fun isHsiEnabled(hsiType: Int) = when (hsiType) {
        // Types 0, 2 and 4 depend on current state. Every other type counts as enabled.
        0 -> LauncherUtils.hasThirdPartyHomeApp(context)
        2 -> mainViewModel.notificationManager.isAccessGranted()
        4 -> homeScreen.items.any { it.itemType == 11 }
        else -> true
    }

    fun refresh() {
        val currentTime = System.currentTimeMillis()

        // With lastRefreshTime at 0 the first call always repopulates. After that, full
        // repopulation runs at most every six hours, and calls in between only update existing
        // entries.
        if (currentTime > lastRefreshTime + refreshIntervalMs) {
            lastRefreshTime = currentTime
            populateHsiList()
        } else {
            // An empty list is not updated, so new entries then appear only through repopulation
            // or refreshHsiType.
            if (hsiList.isNotEmpty()) {
                updateHsiList()
            }
        }
    }

    private fun isHsiSupported(hsiType: Int) = when (hsiType) {
        // The type 0 hint applies only while this app is not the default home app.
        0 -> !LauncherUtils.isDefaultHomeApp(context)
        1 -> mainViewModel.notificationManager
            .let { it.isAccessSupported() && !it.isAccessGranted() }
        2 -> mainViewModel.notificationManager
            .let { it.isAccessSupported() && !it.isBadgeAccessGranted() }
        3 -> mainViewModel.notificationManager
            .let { it.isListenerSupported() && !it.isListenerConnected() }
        4 -> mainViewModel.prefs
            .getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true) && mainViewModel.itemLists
            .mostUsed().items().isNotEmpty()
        6 -> UpdateHelper.isUpdateRequired(mainViewModel.remoteConfig)
        7 -> mainViewModel.weatherManager
            .let { it.isEnabled() && !LocationHelper.isGpsUsable(context) }
        9 -> mainViewModel.prefs
            .getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 149) < 138
        10 -> mainViewModel.deviceInfo.shouldShowRestashInstructions()
        11 -> mainViewModel.deviceInfo.shouldShowSpeedUp()
        else -> throw SwitchCaseException(hsiType)
    }
}

/** Device facts behind home hints 10 and 11. */
class DeviceInfo(private val mainViewModel: MainViewModel) {

    /** EMUI resets the default home app after updates, so its users get instructions (hint 10). */
    fun shouldShowRestashInstructions(): Boolean = KotlinUtil.isEmui()

    /** Slowed-down system animations make the launcher feel slow (hint 11). */
    fun shouldShowSpeedUp(): Boolean = android.provider.Settings.Global.getFloat(
        mainViewModel.context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 1f
}
