/*
 * Holds the database-ready flag in two forms and runs the startup work that waits on it.
 * onDatabaseReady sets both forms, then passes the loaded apps, shortcuts and widgets to the item
 * listener, reloads the app list and starts usage ranking.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.MainViewModel

/**
 * Runs what waits for the database: once DatabaseMigrationTask has opened it and loaded the items,
 * the item listeners hear of the loaded items, the installed apps are compared with the stored ones
 * and the usage is ranked.
 */
class StartupManager(private val mainViewModel: MainViewModel) {
    private val ready = MutableLiveData(false)

    /** True once the database is open and the items are loaded. */
    val databaseReady: LiveData<Boolean>
        get() = ready

    /**
     * Volatile, so other threads see the flag as soon as it is set without observing the LiveData.
     */
    @Volatile
    var isDatabaseReady = false
        private set

    /** Called on the main thread by DatabaseMigrationTask. */
    fun onDatabaseReady() {
        isDatabaseReady = true
        // LiveData.value may only be set on the main thread, which is why the caller must be on
        // it.
        ready.value = true
        val itemInfoManager = mainViewModel.itemInfoManager
        val loaded = itemInfoManager.getAppItemInfos() + itemInfoManager.getShortcutInfos() + itemInfoManager.getWidgetItemInfos()
        // All loaded items go in the first list, apps then shortcuts then widgets; the other two
        // lists are empty.
        mainViewModel.itemChangeListener.onItemsChanged(loaded, emptyList(), emptyList())
        mainViewModel.appLoader.reload()
        UpdateUsageRankingTask(mainViewModel)
    }
}
