/*
 * Builds the RecyclerView contents of the home list from the current screen's rows. Two lists are
 * kept: submitted holds the screen's rows as given, and items is what the adapter binds, which is
 * submitted plus the settings hint on the home screen. onScreenItemChanged shifts positions coming
 * from the screen past the hint. Binding then decorates rows with the favourite label rule and the
 * foreground tint. Clock rows get view types that change with the clock preferences, so stale
 * holders are not reused.
 */
package dralalio.launcher.scrollbar

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.HeightUtil
import unnamed.BaseClockItem
import unnamed.ClockItem
import unnamed.HeaderItem
import unnamed.ItemAdapter
import unnamed.ItemInfo
import unnamed.TitleItem
import unnamed.WrappedNotificationItem

/**
 * The adapter of the home list: the rows of the shown screen (submitList), with the settings hint
 * below the home screen's header while it is wanted, in the home colours. Favourite rows lose their labels while
 * desktop labels are hidden. The header rows follow the layout metrics (HeightUtil).
 */
class ContentAdapter(mainViewModel: MainViewModel) : ItemAdapter(mainViewModel), HeightUtil.HeightListener {

    private var submitted: List<HeaderItem> = emptyList()
    private var hintVisible = false
    private var favorites: Set<ItemInfo> = emptySet()
    private var foregroundColor: Int? = null
    private var recyclerView: RecyclerView? = null

    private val hintItem = TitleItem(mainViewModel, HINT_ID, mainViewModel.context.getString(R.string.screens_settings_hint)) {
        mainViewModel.searchState.postEvent(2)
    }

    override var items: List<HeaderItem> = emptyList()

    init {
        mainViewModel.screenManager.attachAdapter(this)
    }

    /** The place of the hint: below the header, or first when there is none. */
    private val hintPosition: Int
        get() = if (submitted.firstOrNull() is BaseClockItem) 1 else 0

    private fun compose() {
        // The hint belongs to the home screen (type 0) alone.
        items = if (hintVisible && mainViewModel.screenManager.currentScreen?.type == 0) {
            // E.g. submitted [clock, A, B] with the hint wanted gives [clock, hint, A, B]; without
            // a clock row the hint goes first.
            ArrayList<HeaderItem>(submitted.size + 1).apply {
                addAll(submitted)
                add(hintPosition, hintItem)
            }
        } else {
            // A fresh copy keeps items a mutable list that onScreenItemChanged can write into
            // without altering submitted.
            ArrayList(submitted)
        }
        // The whole list is rebound because inserting the hint shifts every later position.
        notifyDataSetChanged()
    }

    /** Shows these rows (the shown screen's). */
    fun submitList(list: List<HeaderItem>) {
        submitted = list
        compose()
    }

    fun setFavorites(list: List<ItemInfo>) {
        favorites = list.toHashSet()
        notifyDataSetChanged()
    }

    fun setSettingsHintVisible(visible: Boolean) {
        if (hintVisible == visible) return
        hintVisible = visible
        compose()
    }

    /** The text takes the foreground colour; the background stays the home's own. */
    @Suppress("UNUSED_PARAMETER")
    fun setColors(backgroundColor: Int, foregroundColor: Int) {
        this.foregroundColor = foregroundColor
        notifyDataSetChanged()
    }

    /** Binds every row again. */
    fun refresh() = notifyDataSetChanged()

    /** Back to the top of the list, scrolling there when animated. */
    fun collapse(animate: Boolean) {
        val view = recyclerView ?: return
        if (animate) view.smoothScrollToPosition(0) else view.scrollToPosition(0)
    }

    /** Takes the shown screen's rows anew and goes back to the top. */
    fun reset() {
        // Copies the screen's rows; without a current screen the list becomes empty.
        submitted = ArrayList(mainViewModel.screenManager.currentScreen?.items ?: emptyList<HeaderItem>())
        compose()
        collapse(false)
    }

    /** Row [position] of the screen became [item]. */
    fun onScreenItemChanged(position: Int, item: HeaderItem) {
        // E.g. with items [clock, hint, A, B], screen position 2 (B) maps to index 3 and position
        // 0 (clock) stays 0; with no hint shown, items and submitted have equal sizes and
        // positions are used as they are.
        val index = if (items.size > submitted.size && position >= hintPosition) position + 1 else position
        // Out-of-range indexes are ignored, including any index while items is still the initial
        // empty list.
        if (index !in items.indices) return
        (items as MutableList<HeaderItem>)[index] = item
        notifyItemChanged(index)
    }

    override fun onHeightChanged(heightUtil: HeightUtil) {
        // Only the header (clock) rows depend on the layout metrics, so only they are rebound.
        items.forEachIndexed { index, item ->
            if (item is BaseClockItem) notifyItemChanged(index)
        }
    }

    /**
     * The clock holder reads SHOW_CLOCK and SHOW_CALENDAR once, when it is made; a change of them
     * gives the clock rows a view type of their own, so that they get new holders.
     */
    private val clockPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "dralalio.launcher.key.SHOW_CLOCK" || key == "dralalio.launcher.key.SHOW_CALENDAR") {
            // Bumping the generation gives clock rows a new view type, and clearing the pool drops
            // holders built with the old preferences.
            clockGeneration++
            recyclerView?.recycledViewPool?.clear()
            notifyDataSetChanged()
        }
    }

    private var clockGeneration = 0

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // E.g. after two clock preference changes a clock row's type is 1002, while other rows
        // keep their own type.
        return if (item is ClockItem) CLOCK_VIEW_TYPE_BASE + clockGeneration else item.viewType
    }

    /**
     * A clock view type asks the list's first ClockItem to build its holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        if (viewType >= CLOCK_VIEW_TYPE_BASE) items.first { it is ClockItem }.createViewHolder(parent, this)
        else super.onCreateViewHolder(parent, viewType)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        // The preference listener lives only while the adapter is attached, and it is removed in
        // onDetachedFromRecyclerView.
        mainViewModel.prefs.registerOnSharedPreferenceChangeListener(clockPrefsListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The field is cleared only if it still points at the view being detached.
        if (this.recyclerView === recyclerView) this.recyclerView = null
        mainViewModel.prefs.unregisterOnSharedPreferenceChangeListener(clockPrefsListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = items[position]
        // Only row holders of favourite items are affected, and only while the widget host helper
        // reports isHidden.
        if (holder is RowViewHolder && item is WrappedNotificationItem && item.itemInfo in favorites &&
            mainViewModel.widgetHost.helper.isHidden) {
            holder.labelView.visibility = View.GONE
        }
        // The tint walks the whole holder view tree and recolours every TextView in it.
        foregroundColor?.let { tint(holder.itemView, it) }
    }

    private fun tint(view: View, color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is ViewGroup -> for (i in 0 until view.childCount) tint(view.getChildAt(i), color)
        }
    }

    companion object {
        private const val HINT_ID = -2L
        /** Clock rows take this view type plus the count of clock preference changes. */
        private const val CLOCK_VIEW_TYPE_BASE = 1000
    }
}
