/*
 * Runs a screen's row building as a coroutine on the view model and publishes the result.
 * bindItems starts updateHsiList, which first cancels any rebuild still running. The subclass then
 * fills items and sections through setEntries and setOffsets, and the screen manager is told that
 * the rows changed. Detaching cancels the rebuild, so nothing is published afterwards.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList
import dralalio.launcher.util.DrawableInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A screen that works on a set of items: its rows are built in the background, its toolbar title
 * is its subtitle, and the FAB shows [fabIcon] and commits the work ([refresh]).
 */
abstract class BaseItemScreen(
    mainViewModel: MainViewModel,
    type: Int,
    positions: Array<Int>,
) : ScreenType(mainViewModel, type, positions) {

    /** The icon of the FAB while the screen is shown. */
    abstract val fabIcon: DrawableInfo

    private var job: Job? = null

    abstract fun getSelectedItems(): List<ItemInfo>

    open fun getSubtitle(): CharSequence? = null

    override val title: CharSequence?
        get() = getSubtitle()

    /** Builds the rows; it runs on the main thread and may suspend. */
    abstract suspend fun updateHSIListAndScrollbarAsync()

    protected fun setEntries(entries: List<HeaderItem>) {
        // The entries are copied into a new list, so later changes to the caller's list do not
        // reach the shown rows.
        items = ArrayList(entries)
    }

    protected fun setOffsets(offsets: List<ScrollbarItemList.Section>) {
        sections = offsets
    }

    /** Rebuilds the rows in the background and shows them, with the new title, when done. */
    fun updateHsiList() {
        // Cancelling first keeps an older rebuild from finishing after a newer one and overwriting
        // its rows.
        job?.cancel()
        job = mainViewModel.launch {
            updateHSIListAndScrollbarAsync()
            screenManager.onItemsRebuilt(this@BaseItemScreen)
        }
    }

    /**
     * Returns at once; the rows appear when the job calls onItemsRebuilt.
     */
    override fun bindItems() = updateHsiList()

    /** Commits the screen's work (the FAB); the title is shown again. */
    open fun refresh() {
        screenManager.onTitleChanged(this)
    }

    /** The rows' action (a row was toggled): the title is shown again. */
    open fun onPrimaryAction() {
        screenManager.onTitleChanged(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Stops a running rebuild from publishing rows after the screen is detached.
        job?.cancel()
    }
}
