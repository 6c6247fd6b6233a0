/*
 * Refreshes the home screen's custom category by invalidating the feed first and then notifying
 * the screen listeners, so the listeners read the rebuilt feed.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The custom category of the home screen (mainViewModel.customCategory): the sections it is built
 * from are read again on [reload], and screens shown later show the new state.
 */
class CustomCategory(private val mainViewModel: MainViewModel) {
    fun reload() {
        mainViewModel.feedManager.invalidate()
        mainViewModel.screenListeners.notifyChanged()
    }
}
