/*
 * Builds a screen where the user picks items from rows listing the start selection, up to eight
 * suggestions and every eligible item, each row showing whether its item is selected. Toggling a
 * row, the primary action and height changes each call updateHsiList, and the rows are built off
 * the main thread in updateHSIListAndScrollbarAsync. The screen listens to the height utility from
 * construction and again from onStart, and removes itself in onStop.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.DrawableInfo
import dralalio.launcher.util.HeightUtil
import dralalio.launcher.util.IdGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectItemInfoScreen(
    mainViewModel: MainViewModel,
    type: Int,
    private val initialSelection: List<ItemInfo>,
) : BaseItemScreen(mainViewModel, type, arrayOf(4, 9)),
    HeightUtil.HeightListener {

    open fun setHeightPadding(numSuggestions: Int) {}

    override val fabIcon = DrawableInfo(context, R.drawable.ic_done_white_24dp)

    /**
     * Working copy of the start selection that toggleItem edits, while initialSelection stays
     * fixed so its rows keep their section.
     */
    private val selectedItems = ArrayList(initialSelection)

    override fun getSelectedItems(): List<ItemInfo> = selectedItems

    override fun getSubtitle(): CharSequence? {
        val n = getSelectedItems().size
        return mainViewModel.context.resources.getQuantityString(R.plurals.select_apps, n, n)
    }

    override fun refresh() {
        super.refresh()
        updateItems(getSelectedItems())
    }

    override fun onPrimaryAction() {
        updateHsiList()
    }

    override fun onStart() {
        super.onStart()
        mainViewModel.heightUtil.registerListener(this, false)
    }

    override fun onHeightChanged(heightUtil: HeightUtil) {
        updateHsiList()
    }

    open fun isItemEligible(itemInfo: ItemInfo): Boolean = true

    /** The items to choose from: the apps the home screen lists. */
    protected open fun allItems(): List<ItemInfo> = mainViewModel.feedManager.currentFeed.appItems

    /** A row was tapped: its item joins or leaves the selection. */
    fun toggleItem(itemInfo: ItemInfo) {
        // remove returns false when the item was absent, so one call either deselects it or adds
        // it at the end.
        if (!selectedItems.remove(itemInfo)) selectedItems.add(itemInfo)
        onPrimaryAction()
    }

    override fun onStop() {
        super.onStop()
        mainViewModel.heightUtil.removeListener(this)
    }

    protected open fun filterRecommendations(
        whitelistItemInfoList: List<ItemInfo>,
    ): List<ItemInfo> {
        val filtered = ArrayList(whitelistItemInfoList)
        filtered.sortWith(ItemComparator)
        // Keeps the best MAX_RECOMMENDATIONS after sorting: 12 candidates give the first 8, and 5
        // candidates stay 5.
        return if (filtered.size > MAX_RECOMMENDATIONS) filtered.subList(0, MAX_RECOMMENDATIONS) else filtered
    }

    abstract fun createHeaderItem(): ScreenItem?

    abstract fun updateItems(items: List<ItemInfo>)

    /**
     * One id per fixed row, each start item and then each suggestion, so at most the start size
     * plus 8 are used.
     */
    private val itemIds = IdGenerator.generateIds(initialSelection.size + MAX_RECOMMENDATIONS)

    private val initialSelectionSection =
        ScrollbarSection.create(12, mainViewModel.context.getString(R.string.section_initial_selection))

    private val suggestionsSection =
        ScrollbarSection.create(6, mainViewModel.context.getString(R.string.add_favorites_suggestions_title))

    init {
        mainViewModel.heightUtil.registerListener(this, false)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        // Filtering, sorting and row building run on the default dispatcher; only the finished
        // list and suggestion count come back.
        val (itemList, numSuggestions) = withContext(Dispatchers.Default) {
            val eligibleAppList = allItems()
                .filter(::isItemEligible)

            val suggestions = filterRecommendations(eligibleAppList)
                .filter { isItemEligible(it) && it !in initialSelection }

            // Capacity covers the suggestions, the eligible items and the clock and header rows.
            val items = ScrollbarItemList(mainViewModel, suggestions.size + eligibleAppList.size + 2)
            items.add(BaseClockItem(mainViewModel, mainViewModel.heightUtil.height))
            createHeaderItem()?.let(items::add)

            var idx = 0
            for (it in initialSelection) {
                items.add(
                    ItemRow(
                        mainViewModel, this@SelectItemInfoScreen, it, it in getSelectedItems(), itemIds[idx++],
                        initialSelectionSection
                    )
                )
            }
            for (it in suggestions) {
                items.add(
                    ItemRow(
                        mainViewModel, this@SelectItemInfoScreen, it, it in getSelectedItems(), itemIds[idx++],
                        suggestionsSection
                    )
                )
            }

            // Every eligible item is listed again below, without a fixed id or section, including
            // ones already shown above.
            for (it in eligibleAppList) {
                items.add(ItemRow(mainViewModel, this@SelectItemInfoScreen, it, it in getSelectedItems()))
            }
            items to suggestions.size
        }
        // Entries and offsets are applied after withContext returns, then subclasses may adjust
        // padding for the suggestion count.
        setEntries(itemList.entries)
        setOffsets(itemList.offsets)
        setHeightPadding(numSuggestions)
    }

    private object ItemComparator : Comparator<ItemInfo> {

        /**
         * Orders by usage, then rank, both descending, then label ascending, then item type
         * descending; usages 5 and 3 put the first ahead whatever the labels.
         */
        override fun compare(a: ItemInfo, b: ItemInfo): Int {
            var r: Int

            // item usage
            r = b.getUsage() - a.getUsage()
            if (r != 0) return r

            r = b.getRank() - a.getRank()
            if (r != 0) return r

            r = a.normalizedLabel.compareTo(b.normalizedLabel)
            if (r != 0) return r

            r = b.getItemType() - a.getItemType()
            if (r != 0) return r

            return 0
        }
    }

    companion object {
        private const val MAX_RECOMMENDATIONS = 8
    }
}
