/*
 * Ties a screen's rows to coroutine builds launched on the view model. bindItems and refreshQuery
 * cancel the running build and relaunch, while refreshResults relaunches only when no build is
 * running. Each build that returns tells screenManager that this screen's items were rebuilt. job
 * is the one piece of shared state, and onClear and onDetach cancel it and publish an empty list.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A screen whose list is built in the background from a query: each new query cancels the build
 * still running and starts a new one; the built rows are shown when it ends.
 */
abstract class ListScreen(
    mainViewModel: MainViewModel,
    type: Int,
    positions: Array<Int>,
) : ScreenType(mainViewModel, type, positions) {

    /** Whether typing in the toolbar search field reaches this screen. */
    open val isSearchEnabled: Boolean = false

    private var job: Job? = null

    abstract fun getQuery(): CharSequence

    /** Builds the rows for the current query; it runs on the main thread and may suspend. */
    abstract suspend fun updateHSIListAndScrollbarAsync()

    /** Replaces the rows (a copy of [newItems]); later adds to items go into that copy. */
    @JvmName("replaceItems")
    protected fun setItems(newItems: List<HeaderItem>) {
        items = ArrayList(newItems)
    }

    /** The query changed: the running build is dropped and a new one started. */
    fun refreshQuery() {
        job?.cancel()
        startUpdate()
    }

    /** New results arrived: a build is started unless one is running, which will use them. */
    fun refreshResults() {
        // isActive != true also covers a null job, meaning none was started yet or onClear dropped
        // it.
        if (job?.isActive != true) startUpdate()
    }

    private fun startUpdate() {
        job = mainViewModel.launch {
            updateHSIListAndScrollbarAsync()
            // Runs on the same coroutine once the build has returned, so the screen manager reads
            // items after they were set.
            screenManager.onItemsRebuilt(this@ListScreen)
        }
    }

    /**
     * Binding counts as a fresh query, so any earlier build is cancelled first.
     */
    override fun bindItems() = refreshQuery()

    /** Stops the build and empties the list. */
    open fun onClear() {
        job?.cancel()
        job = null
        // setItems copies this list, so the zero-capacity list itself is not kept.
        setItems(ArrayList(0))
        screenManager.onItemsRebuilt(this)
    }

    override fun onDetach() {
        super.onDetach()
        onClear()
    }
}
