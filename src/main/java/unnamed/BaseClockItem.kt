/*
 * Draws the list header, either as a clock from the clock layout or as an empty spacer as tall as
 * the toolbar box. createViewHolder picks the holder from viewType, which is the spacer here and
 * may be the clock in subclasses. onBind then sizes the view. Equality rests on class, kind and
 * minHeight, so a list sees a header as unchanged until one of those changes.
 */
package unnamed

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import unnamed.ItemAdapter.ViewHolder

/**
 * The header at the top of a screen's list. A plain one keeps the first rows clear of the toolbar
 * box that lies over the top of the list: it is as tall as the toolbar and its padding. ClockItem
 * shows the clock itself in this place.
 *
 * @param kind the clock kind (see ClockHelper.clockType)
 * @param minHeight the least height of the header in pixels
 */
open class BaseClockItem(
    mainViewModel: MainViewModel,
    val kind: Int,
    id: Long,
    val minHeight: Int,
) : ScreenItem(mainViewModel, id) {

    /**
     * Uses the fixed header id and no least height, so the toolbar alone sets the height.
     */
    constructor(mainViewModel: MainViewModel, kind: Int) : this(mainViewModel, kind, HEADER_ID, 0)

    /**
     * Where the header is shown: kind is the type of the screen on display, so a header inside a
     * folder (6) knows it is not on the home screen.
     */
    class Host(val kind: Int)

    /**
     * A new Host is made on each read; with no current screen its kind is 0.
     */
    protected val host: Host
        get() = Host(mainViewModel.screenManager.currentScreen?.type ?: 0)

    override val viewType: Int
        get() = VIEW_TYPE_SPACER

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ViewHolder =
        if (viewType == VIEW_TYPE_CLOCK) {
            ClockViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.screens_clock_header, parent, false),
                adapterClickListener,
                mainViewModel
            )
        } else {
            // A plain View starts at height 0; onBind gives it its real height.
            val view = View(parent.context)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            ViewHolder(view, adapterClickListener, mainViewModel)
        }

    override fun onBind(viewHolder: ViewHolder) {
        val view = viewHolder.itemView
        view.minimumHeight = minHeight
        // The clock layout keeps its own height; only the spacer gets an explicit height.
        if (!viewHolder.isClockItem()) {
            val params = view.layoutParams
            val heightUtil = mainViewModel.heightUtil
            // Example: a 56 px toolbar with 8 px padding and minHeight 0 gives 64 px; the same
            // toolbar with minHeight 100 gives 100 px.
            params.height = maxOf(minHeight, heightUtil.toolbarHeight + heightUtil.toolbarPadding)
            view.layoutParams = params
        }
    }

    /**
     * A tap on the header gives a short haptic feedback; ClockItem then opens what was tapped.
     */
    open fun onItemClick(viewHolder: ViewHolder, v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /**
     * The class check keeps a ClockItem from equalling a plain header of the same kind. The id is
     * not compared.
     */
    override fun equals(other: Any?): Boolean =
        other is BaseClockItem && other.javaClass == javaClass && other.kind == kind && other.minHeight == minHeight

    /**
     * Uses the same fields as equals, so equal headers hash alike.
     */
    override fun hashCode(): Int = kind * 31 + minHeight

    companion object {
        const val HEADER_ID = 262784L
    }
}
