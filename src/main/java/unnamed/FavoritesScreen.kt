/*
 * Builds the home screen's list and opens the favourites editor. bindItems reads the current feed
 * once and adds, in order, the clock, the hint rows from the home settings, the widget if one is
 * placed, the favourites' title, the favourites under one shared scrollbar section, and then every
 * other app through ScreenRows. The resulting entries and section offsets replace the screen's
 * items and sections, and the favourites list is also published to mainViewModel.appsModel. The
 * editor screen writes its selection back through mainViewModel.favorites.
 */
package unnamed

import android.os.Looper
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.DialogUtil

/**
 * The home screen (type 0): the clock, the hints, the placed widget, the favourites' title and the
 * favourites in their stored order, then every other app and shortcut (hidden ones left out) in its
 * section. The favourites editor changes the favourites.
 */
class FavoritesScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 0, null) {

    /**
     * Only showToolbar sets this, and title reads it on every call.
     */
    private var toolbarShown = false

    /** No toolbar on home, unless [showToolbar] asked for it (with the app's name). */
    override val title: CharSequence?
        get() = if (toolbarShown) context.getString(R.string.app_name_untranslated) else null

    /**
     * All favourite rows share this one section, so the scrollbar shows them as a single "★"
     * section instead of under their own letters.
     */
    private val favoritesSection = ScrollbarSection(ScrollbarSection.TYPE_SCREEN, 0, FAVORITES_SECTION_NAME)

    override fun bindItems() {
        val feed = mainViewModel.feedManager.currentFeed
        val favorites = feed.favoriteItems
        val favoriteSet = favorites.toHashSet()
        // Favourites are left out of the rest so each app appears only once, and the hash set
        // makes each check constant time.
        val others = feed.appItems.filter { it !in favoriteSet }
        val hints = mainViewModel.screenNavigator.homeSettings().homeScreen.items
        val list = ScrollbarItemList(mainViewModel, hints.size + favorites.size + others.size + 1)
        list.add(ClockItem(mainViewModel, 0))
        hints.forEach(list::add)
        mainViewModel.favorites.widgetInfo.widget?.let { list.add(WidgetViewItem(mainViewModel, it)) }
        // The handler keeps the count from this bind, so a tap acts on the favourites that were
        // shown, not on later changes.
        list.add(TitleItem(mainViewModel, FAVORITES_TITLE_ID, context.getString(R.string.screens_title_favorites)) { v ->
            onFavoritesTitleClick(v, favorites.size)
        })
        favorites.forEachIndexed { rank, itemInfo ->
            val row = WrappedNotificationItem(mainViewModel, rank, itemInfo)
            row.setSection(favoritesSection)
            list.add(mainViewModel.notificationManager.wrapNotification(row))
        }
        ScreenRows.addItems(mainViewModel, list, others)
        items = list.entries
        sections = list.offsets
        // The home list tells the favourite rows apart by these (their labels can be hidden).
        val favoritesData = mainViewModel.appsModel.favorites
        // The list is set directly when bindItems runs on the main thread and posted otherwise,
        // because only the main thread may set the value directly.
        if (Looper.myLooper() == Looper.getMainLooper()) favoritesData.value = favorites else favoritesData.postValue(favorites)
    }

    /**
     * The favourites' title: with none, or more than the recommended number, a dialog says so
     * (its button opens the editor); otherwise the editor opens at once.
     */
    private fun onFavoritesTitleClick(v: View, count: Int) {
        val activity = ActivityStarter.activityOf(v.context)
        // With 3 favourites the editor opens, with 0 the no-favourites dialog shows, and with 9
        // the too-many dialog shows. Without an activity to host a dialog, the editor opens
        // whatever the count.
        when {
            activity == null || count in 1..RECOMMENDED_FAVORITES -> openEditor()
            count == 0 -> DialogUtil.showNoFavoritesDialog(mainViewModel, activity)
            else -> DialogUtil.showTooManyFavoritesDialog(mainViewModel, activity)
        }
    }

    /** Shows the toolbar over the home screen. */
    fun showToolbar() {
        toolbarShown = true
        // The screen manager is told so that it reads title again and now gets the app name.
        screenManager.onTitleChanged(this)
    }

    /** Opens the favourites editor, which starts with the current favourites selected. */
    fun openEditor() {
        screenManager.showScreen(FavoritesEditorScreen(mainViewModel, mainViewModel.feedManager.currentFeed.favoriteItems))
    }

    companion object {
        private const val FAVORITES_SECTION_NAME = "★"
        private const val FAVORITES_TITLE_ID = -4L
        /** More favourites than this get the too-many dialog (DialogUtil's recommended limit). */
        private const val RECOMMENDED_FAVORITES = 8
    }
}

/**
 * The favourites editor: the favourites first, then suggestions, then every app; each row toggles
 * its item, the title counts the selection, and done (the FAB) stores it as the favourites.
 */
private class FavoritesEditorScreen(mainViewModel: MainViewModel, initialSelection: List<ItemInfo>) :
    SelectItemInfoScreen(mainViewModel, TYPE, initialSelection) {

    /**
     * Returning null leaves the editor without a header row.
     */
    override fun createHeaderItem(): ScreenItem? = null

    override fun updateItems(items: List<ItemInfo>) {
        // The chosen items become the favourites through mainViewModel.favorites.
        mainViewModel.favorites.setItems(items)
    }

    companion object {
        const val TYPE = 8
    }
}
