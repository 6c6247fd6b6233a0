/*
 * Shows an icon pack's icons as rows the user can pick, and saves the picked icon as the item's
 * custom icon. bindItems takes the pack's categories from the icon pack manager's cache. On a
 * cache miss it shows only the header while one background job loads the categories, caches them
 * and rebuilds the rows. buildRows turns categories into title and icon rows with ids counted from
 * zero. A tap on a row calls apply, which stores the icon and navigates back.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.KotlinUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Choosing an icon of an icon pack for one item (state 11, run through screenManager.runAction):
 * the pack's icon for the item first, when the pack has one, then all the pack's icons by category.
 * A tap gives the item that icon (saved to its row) and goes back.
 */
class ApplyIconPackAction(
    mainViewModel: MainViewModel,
    private val iconPackSource: IconPackSource,
    private val itemInfo: ItemInfo
) : ScreenType(mainViewModel, 11, emptyArray()) {

    override val title: CharSequence?
        get() = context.getString(R.string.app_options_edit_icon)

    /**
     * This is the background category load. It is kept so that repeated binds do not start a
     * second load, and so that detaching can cancel it.
     */
    private var loadJob: Job? = null

    /**
     * Builds the rows from the pack's categories; they are loaded in the background the first
     * time (and cached by the icon pack manager for the selected pack), the list then only has
     * its header.
     */
    override fun bindItems() {
        val iconPackManager = mainViewModel.iconPackManager
        val categories = iconPackManager.getCachedIconCategories(iconPackSource)
        if (categories != null) {
            items = buildRows(categories)
            return
        }
        // Header-only rows are shown at once, so the screen always has items while the pack loads.
        items = buildRows(emptyList())
        // A bind during a running load only redraws the header; the running job fills in the rows.
        if (loadJob?.isActive == true) return
        loadJob = mainViewModel.launch {
            // The pack is read off the main thread. Caching, rebuilding and notifying then
            // continue in the launching scope.
            val loaded = withContext(KotlinUtil.ioScope) { iconPackSource.loadCategories() }
            iconPackManager.setCachedIconCategories(iconPackSource, loaded)
            items = buildRows(loaded)
            // The screen manager must be told, because the rows were replaced after bindItems had
            // returned.
            screenManager.onItemsRebuilt(this@ApplyIconPackAction)
        }
    }

    private fun buildRows(categories: List<IconCategory>): MutableList<HeaderItem> {
        val rows = ArrayList<HeaderItem>()
        // Ids follow row order, so the same categories give the same ids on every rebuild.
        // Example: a suggested icon and one titled category of two icons give ids 0 (suggested
        // title), 1 (suggested icon), 2 (category title), then 3 and 4.
        var id = 0L
        rows.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        // Only app items have a component to look up; other items get no suggestion.
        val suggested = (itemInfo as? AppItemInfo)?.let { iconPackSource.getDrawableName(it.componentKey.componentName) }
        // While the categories are still loading the list is empty, so no suggestion row appears
        // before the pack's icons.
        if (suggested != null && categories.isNotEmpty()) {
            rows.add(TitleItem(mainViewModel, id++, context.getString(R.string.icon_pick_suggested)))
            rows.add(IconRow(mainViewModel, id++, this, suggested))
        }
        for (category in categories) {
            // A category with an empty title still adds its icons, with no title row above them.
            if (category.title.isNotEmpty()) rows.add(TitleItem(mainViewModel, id++, category.title))
            for (drawable in category.drawables) rows.add(IconRow(mainViewModel, id++, this, drawable))
        }
        return rows
    }

    /** Gives the item the pack's icon [drawableName] and goes back to the screen before. */
    private fun apply(drawableName: String) {
        val drawable = iconPackSource.getDrawable(drawableName)
        // A name the pack cannot draw leaves the item unchanged, shows the error toast and keeps
        // this screen open.
        if (drawable == null) {
            CrashReporter.showError(context)
            return
        }
        // The icon is saved before the navigation back.
        mainViewModel.iconPackManager.setCustomIcon(itemInfo, drawable)
        mainViewModel.homeController.navigateBack()
    }

    /** The search field was focused: the icon choice is left for the app search. */
    fun onSearchFocused() {
        mainViewModel.homeController.state = 5
    }

    override fun onDetach() {
        super.onDetach()
        // Cancelling stops a load from rebuilding the rows of a detached screen. Setting the job
        // to null lets the next bind start a fresh load.
        loadJob?.cancel()
        loadJob = null
    }

    /** One icon of the pack, labelled with its drawable name. */
    private class IconRow(
        mainViewModel: MainViewModel,
        id: Long,
        private val action: ApplyIconPackAction,
        private val drawableName: String
    ) : ScreenItem(mainViewModel, id), ItemInteractor {
        override val viewType: Int
            get() = VIEW_TYPE_ITEM

        override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ItemAdapter.ViewHolder =
            ItemAdapter.RowViewHolder.create(parent, adapterClickListener, mainViewModel)

        /**
         * Underscores in the drawable name are shown as spaces, for example "clock_alt" as "clock
         * alt".
         */
        override fun onBind(viewHolder: ItemAdapter.ViewHolder) {
            (viewHolder as ItemAdapter.RowViewHolder).bind(drawableName.replace('_', ' '),
                action.iconPackSource.getDrawable(drawableName), false, null)
        }

        override fun onItemClick(viewHolder: ItemAdapter.ViewHolder, v: View) = action.apply(drawableName)

        /**
         * Returning false leaves a long press unconsumed.
         */
        override fun onItemLongClick(viewHolder: ItemAdapter.ViewHolder, v: View) = false

        /**
         * Rows with the same id and name are equal. hashCode uses the id alone, which stays
         * consistent because equal rows share their id.
         */
        override fun equals(other: Any?) = other is IconRow && other.id == id && other.drawableName == drawableName

        override fun hashCode() = id.hashCode()
    }
}
