/*
 * WidgetItemInfo turns a Widget row into a launcher item whose icon is its app's icon.
 * WidgetViewItem shows that widget's live view as a home-screen row, inside a full-width
 * FrameLayout. On each bind it keeps the hosted view when that view already shows the row's widget
 * id; otherwise it builds a new one from the widgets host.
 */
package unnamed

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.savesystem.sql.widget.WidgetEntity
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.PackageUser

/**
 * A placed widget, loaded from its Widget row (item type 1). Opening it opens the widget's app.
 */
class WidgetItemInfo(mainViewModel: MainViewModel, val entity: WidgetEntity) : ItemInfo(
        mainViewModel,
        PackageUser(entity.packageName, mainViewModel.userManager.getUser(entity.user)),
        UsageRecord(entity.id, 1)) {

    init {
        // Usage and rank are passed as 0 because the Widget row stores neither.
        bind(entity.id, entity.label, entity.normalizedLabel, null, entity.flags,
                ScrollbarSection.forLabel(entity.normalizedLabel), 0, 0)
    }

    /** The widget's app icon. */
    override fun loadImage(): Drawable = try {
        context.packageManager.getApplicationIcon(entity.packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        context.packageManager.defaultActivityIcon
    }

    override fun open(v: View?, item: ScreenItem?, options: Bundle?) = startItem(item)

    /**
     * Widgets cannot be pinned as items, unlike shortcuts.
     */
    override fun isPinnable() = false
}

/**
 * The placed widget on the home screen: the widget's view from the widgets host, sized from its
 * row's width and height.
 */
class WidgetViewItem(mainViewModel: MainViewModel, private val widget: WidgetItemInfo) :
        HeaderItem(mainViewModel, ROW_ID) {
    override val viewType: Int
        get() = VIEW_TYPE_WIDGET

    override fun createViewHolder(parent: ViewGroup, adapterClickListener: AdapterClickListener) = ItemAdapter.ViewHolder(
            FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }, adapterClickListener, mainViewModel)

    override fun onBind(viewHolder: ItemAdapter.ViewHolder) {
        val container = viewHolder.itemView as FrameLayout
        val entity = widget.entity
        // Rebinding the same widget keeps its existing host view rather than recreating it. An
        // empty container, or one holding a different widget id, goes on to build a new view.
        if ((container.getChildAt(0) as? AppWidgetHostView)?.appWidgetId == entity.widgetId) return
        container.removeAllViews()
        // The provider info is looked up by the row's widget id and passed to createView along
        // with that id.
        val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(entity.widgetId)
        // FrameLayout.LayoutParams take pixels, so the row's width and height are used as pixel
        // sizes.
        container.addView(mainViewModel.widgetsModel.host.createView(container.context, entity.widgetId, info),
                FrameLayout.LayoutParams(entity.width, entity.height))
    }

    companion object {
        private const val ROW_ID = -5L
    }
}
