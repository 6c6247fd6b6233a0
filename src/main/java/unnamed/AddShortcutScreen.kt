/*
 * Lists every activity that answers ACTION_CREATE_SHORTCUT under a clock row, sorted by label
 * without regard to case. A tap is routed to the pin dialog through the search state's event.
 */
package unnamed

import android.content.Intent
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList

/**
 * Adding a shortcut (type 3): the activities of installed apps that make shortcuts, by label. A tap
 * asks the home screen to pin one of its shortcuts (action 42, the pin dialog).
 */
class AddShortcutScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 3, emptyArray()) {
    override val title: CharSequence?
        get() = context.getString(R.string.screens_title_add_shortcut)

    override fun bindItems() {
        val packageManager = context.packageManager
        // index + 1 is taken in query order, before sorting, so these numbers do not follow the
        // order shown on screen.
        val activities = packageManager.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)
            .mapIndexed { index, resolveInfo ->
                AppListItem.ActivityItem(mainViewModel, resolveInfo.activityInfo, packageManager, index + 1)
            }
            .sortedBy { it.label.lowercase() }
        // Sized for the activities plus the clock row that is added first.
        val list = ScrollbarItemList(mainViewModel, activities.size + 1)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        // rank is the position after sorting, counting from 0, after the clock row.
        activities.forEachIndexed { rank, item -> list.add(PinRow(mainViewModel, rank, item)) }
        items = list.entries
        sections = list.offsets
    }

    /** A shortcut maker: a tap opens the pin dialog for it. */
    private class PinRow(mainViewModel: MainViewModel, rank: Int, private val item: AppListItem) :
        WrappedNotificationItem(mainViewModel, rank, item) {
        override fun onItemClick(viewHolder: ItemAdapter.ViewHolder, v: View) {
            // The wrapped item goes along as the payload, so the pin dialog receives the chosen
            // shortcut maker.
            mainViewModel.searchState.postEventWithPayload(42, item)
        }
    }
}
