/*
 * Builds the placeable-widget screen from the widget providers of every user profile. Each
 * provider becomes a WidgetProviderItem whose labels come from widgetsModel, and the list is
 * sorted by scrollbar section, then by normalized label. ScrollbarItemList puts the clock first
 * and supplies the section offsets along with the entries. Tapping a provider hands it to
 * widgetsModel.addWidget.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.view.View
import android.view.ViewGroup
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList
import dralalio.launcher.scrollbar.ScrollbarSection

/**
 * The widgets that can be placed (type 13): the installed widget providers of the device's
 * profiles, by label, in their sections. A tap places one.
 */
class WidgetListScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 13, null) {
    override val title: CharSequence?
        get() = context.getString(R.string.screens_title_widgets)

    override fun bindItems() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Ids are the positions before sorting, so each provider gets a distinct id across all
        // profiles, but the ids do not follow the shown order.
        val providers = mainViewModel.userManager.profiles
                .flatMap { appWidgetManager.getInstalledProvidersForProfile(it) }
                .mapIndexed { index, provider -> WidgetProviderItem(mainViewModel, index.toLong(), provider) }
                .sortedWith(compareBy({ it.scrollSection }, { it.normalizedLabel }))
        // The capacity is every provider plus the clock row.
        val list = ScrollbarItemList(mainViewModel, providers.size + 1)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        providers.forEach(list::add)
        items = list.entries
        sections = list.offsets
    }
}

/** A widget that can be placed: its label and its app's icon; a tap adds it (widgetsModel.addWidget). */
class WidgetProviderItem(mainViewModel: MainViewModel, id: Long, private val provider: AppWidgetProviderInfo) :
        ScreenItem(mainViewModel, id), ItemInteractor {
    /**
     * labelsOf gives a pair: first is the shown label, and second is the normalized label used for
     * sorting and for the section.
     */
    private val labels = mainViewModel.widgetsModel.labelsOf(provider)
    val normalizedLabel: String
        get() = labels.second

    /**
     * Fixed at construction from the normalized label.
     */
    override val scrollSection: ScrollbarSection = ScrollbarSection.forLabel(normalizedLabel)

    override val viewType: Int
        get() = VIEW_TYPE_ITEM

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener): ItemAdapter.ViewHolder =
        ItemAdapter.RowViewHolder.create(parent, adapterClickListener, mainViewModel)

    override fun onBind(viewHolder: ItemAdapter.ViewHolder) {
        (viewHolder as ItemAdapter.RowViewHolder).bind(labels.first,
                context.packageManager.getApplicationIcon(provider.providerInfo.applicationInfo), false, null)
    }

    override fun onItemClick(viewHolder: ItemAdapter.ViewHolder, v: View) {
        mainViewModel.widgetsModel.addWidget(provider)
    }

    /**
     * Returning false leaves the long press unconsumed, because providers have no long-press
     * action.
     */
    override fun onItemLongClick(viewHolder: ItemAdapter.ViewHolder, v: View) = false
}
