/*
 * Holds the LiveData the home list observes and offers two ways to update them: a full reload that
 * first brings the stored apps in step with the installed ones, and a lighter refresh of the shown
 * screen alone.
 */
package dralalio.launcher.core

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.scrollbar.ContentAdapter
import kotlinx.coroutines.launch
import unnamed.HeaderItem
import unnamed.ItemInfo

/**
 * What the home list shows: the rows of the shown screen ([apps], posted by screenManager) and the
 * favourite items.
 */
class AppsModel(private val mainViewModel: MainViewModel) {
    @JvmField val apps = MutableLiveData<List<HeaderItem>>()
    @JvmField val favorites = MutableLiveData<List<ItemInfo>>()

    /** Brings the stored apps in step with the installed ones, then rebuilds the shown screen. */
    fun reload(contentAdapter: ContentAdapter) {
        // Runs in the view model's main-thread scope; the adapter is refreshed only after
        // reloadApps and the screen rebuild have run, so it redraws from the new rows.
        mainViewModel.launch {
            mainViewModel.appLoader.reloadApps()
            refresh()
            contentAdapter.refresh()
        }
    }

    /** Rebuilds the shown screen, whose rows then reach [apps]. */
    fun refresh() = mainViewModel.screenManager.refresh()
}
