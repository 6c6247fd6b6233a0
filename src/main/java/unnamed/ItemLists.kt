/*
 * Holds two ItemList views: mostUsed keeps its own copy in memory, while pinned reads and writes
 * the favourites through mainViewModel.feedManager. update invalidates the feed and republishes
 * the most-used list through mostUsedItems. It sets the LiveData directly on the main thread and
 * posts it from other threads. clearMostUsed empties and republishes the list, then starts
 * UpdateUsageRankingTask only once the database is ready.
 */
package unnamed

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.MainViewModel

/**
 * The item lists the usage ranking reads and writes: the most-used items (set by
 * UpdateUsageRankingTask) and the pinned ones, which are the favourites.
 */
class ItemLists(private val mainViewModel: MainViewModel) {

    open class ItemList {
        /**
         * Volatile, so a list set on one thread is seen by readers on others; setItems replaces
         * the list instead of changing it.
         */
        @Volatile
        private var items: List<ItemInfo> = emptyList()

        open fun items(): List<ItemInfo> = items

        open fun setItems(items: List<ItemInfo>) {
            // A copy, so later changes to the caller's list do not reach this one.
            this.items = ArrayList(items)
        }
    }

    private val mostUsed = ItemList()

    private val pinned = object : ItemList() {
        override fun items() = mainViewModel.feedManager.favorites.items

        override fun setItems(items: List<ItemInfo>) =
                mainViewModel.feedManager.setItems(mainViewModel.feedManager.favorites, items)
    }

    private val mostUsedData = MutableLiveData<List<ItemInfo>>(emptyList())

    /** The published most-used list; it changes on [update]. */
    val mostUsedItems: LiveData<List<ItemInfo>>
        get() = mostUsedData

    fun mostUsed(): ItemList = mostUsed

    fun pinned(): ItemList = pinned

    /**
     * Publishes the most-used list as it is now; the feed is built again, since the usage it is
     * sorted by has changed.
     */
    fun update() {
        mainViewModel.feedManager.invalidate()
        val items = mostUsed.items()
        // postValue delivers later, and of several posts made before delivery only the last is
        // delivered.
        if (Looper.myLooper() == Looper.getMainLooper()) mostUsedData.value = items else mostUsedData.postValue(items)
    }

    /**
     * Empties the most-used list and ranks the usage again (after LIMIT_MOST_USED_APPS changed the
     * threshold).
     */
    fun clearMostUsed() {
        mostUsed.setItems(emptyList())
        update()
        if (mainViewModel.startupManager.isDatabaseReady) UpdateUsageRankingTask(mainViewModel)
    }
}
