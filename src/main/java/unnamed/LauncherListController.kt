/*
 * Wires a RecyclerView, ContentAdapter, GridLayoutManager, scrollbar handle and ItemTouchHelper
 * together on construction, and destroy undoes it. Every scroll writes the scroll state into
 * mainViewModel.scrollManager and moves the handle. Dragging the handle calls scrollTo, which maps
 * the handle's fraction onto a row position. While a row is dragged, only the dragged and target
 * rows are recorded. The reorder happens when the drag ends, on the current screen's item list,
 * which then goes to screenManager.cacheItems.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ContentAdapter
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView

/**
 * Sets up the home list: its adapter, a grid of three columns on tablets (one elsewhere) whose
 * rows take their column span, the scrollbar handle that follows the list and scrolls it when
 * dragged, the scroll state (scrollManager), the lock and row dragging.
 */
class LauncherListController(
        private val mainViewModel: MainViewModel,
        private val recyclerView: RecyclerView,
        private val scrollView: ScrollbarView,
        private val handle: ScrollbarHandle,
) {
    val contentAdapter = ContentAdapter(mainViewModel)

    /**
     * Fixed at construction; a change of display size needs a new controller.
     */
    private val spanCount = if (mainViewModel.overlayModel.displaySize.isTablet) 3 else 1
    private val layoutManager = GridLayoutManager(recyclerView.context, spanCount)
    private val touchHelper = ItemTouchHelper(DragCallback())
    private var handleEnabled = true

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = updateScrollState()
    }

    init {
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                    (contentAdapter.getItem(position)?.columnSpan ?: 1).coerceIn(1, spanCount)
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = contentAdapter
        recyclerView.addOnScrollListener(scrollListener)
        touchHelper.attachToRecyclerView(recyclerView)
        handle.dragListener = ::scrollTo
        // Run once, so scrollManager and the handle are right before the first scroll event.
        updateScrollState()
    }

    /**
     * Records whether the list can scroll and the section of its first visible row, and moves the
     * handle to the list's scroll position unless the handle is being dragged.
     */
    private fun updateScrollState() {
        // How far the list can scroll: content 3000 px tall in a 1000 px view gives 2000, and an
        // offset of 500 then gives a fraction of 0.25.
        val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
        val scrollManager = mainViewModel.scrollManager
        scrollManager.isScrollable = range > 0
        // An empty list gives NO_POSITION, hence no row and a null section.
        scrollManager.currentSection = contentAdapter.getItem(layoutManager.findFirstVisibleItemPosition())?.scrollSection
        // Skipped while the handle is dragged, so the handle stays under the finger instead of
        // following the list.
        if (range > 0 && !handle.isDragging) {
            handle.scrollFraction = recyclerView.computeVerticalScrollOffset().toFloat() / range
        }
        updateHandle()
    }

    private fun updateHandle() {
        // INVISIBLE rather than GONE, so the list's layout does not change with the handle.
        handle.visibility = if (handleEnabled && mainViewModel.scrollManager.isScrollable) View.VISIBLE else View.INVISIBLE
    }

    /** Scrolls so that the row at [fraction] of the list is at the top. */
    private fun scrollTo(fraction: Float) {
        val count = contentAdapter.itemCount
        if (count == 0) return
        // With 11 rows, a fraction of 0.5 gives row round(0.5 * 10) = 5; 0 gives the first row and
        // 1 the last.
        layoutManager.scrollToPositionWithOffset(Math.round(fraction * (count - 1)), 0)
    }

    /** A locked list takes no touches. */
    fun setLocked(locked: Boolean) {
        scrollView.isLocked = locked
    }

    fun setHandleEnabled(enabled: Boolean) {
        handleEnabled = enabled
        // A disabled handle also takes no input.
        handle.isEnabled = enabled
        updateHandle()
    }

    fun startDrag(viewHolder: RecyclerView.ViewHolder) = touchHelper.startDrag(viewHolder)

    fun destroy() {
        recyclerView.removeOnScrollListener(scrollListener)
        // Attaching to null detaches the helper's listeners from the list.
        touchHelper.attachToRecyclerView(null)
        handle.dragListener = null
        recyclerView.adapter = null
    }

    /**
     * Rows of a screen that allows dragging (ScreenType.isDragEnabled) can be dragged, the clock
     * header excepted. On the drop the row moves to the place it was dropped on, in the shown
     * screen's rows, which are then shown again.
     */
    private inner class DragCallback : ItemTouchHelper.Callback() {
        private var dragged: HeaderItem? = null
        private var target: HeaderItem? = null

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val screen = mainViewModel.screenManager.currentScreen
            val clock = (viewHolder as? ItemAdapter.ViewHolder)?.isClockItem() ?: false
            // Zero flags mean the row cannot be dragged at all.
            if (screen == null || !screen.isDragEnabled() || clock) return 0
            // All four directions, since rows in a grid can move sideways as well.
            val directions = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            return makeMovementFlags(directions, 0)
        }

        /**
         * Drags start only through startDrag, not by a long press.
         */
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            dragged = contentAdapter.getItem(viewHolder.bindingAdapterPosition)
            // Each move overwrites the target, so the last row hovered over becomes the drop
            // place.
            this.target = contentAdapter.getItem(target.bindingAdapterPosition)
            // The rows stay in place while dragging; the move is made on the drop.
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Swiping is not enabled (no swipe directions).
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            // super resets the translation the drag gave the row's view.
            super.clearView(recyclerView, viewHolder)
            val from = dragged
            val to = target
            // Cleared before any early return, so the next drag starts with nothing left over.
            dragged = null
            target = null
            val screen = mainViewModel.screenManager.currentScreen ?: return
            val items = screen.items
            // A drag that never moved over another row leaves from or to null and returns here.
            val fromIndex = items.indexOf(from ?: return)
            val toIndex = items.indexOf(to ?: return)
            if (fromIndex < 0 || toIndex < 0 || fromIndex == toIndex) return
            // Removes the row, then inserts it at toIndex: moving index 0 to 2 in [A, B, C, D]
            // gives [B, C, A, D].
            items.add(toIndex, items.removeAt(fromIndex))
            mainViewModel.screenManager.cacheItems(items)
        }
    }
}
