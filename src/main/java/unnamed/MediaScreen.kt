/*
 * Builds the media screen's rows from the current feed's apps. Each app's package is looked up in
 * the package manager and kept when its category is audio, video or image. The rows start with a
 * clock item, and the scrollbar list supplies both the entries and the section offsets.
 */
package unnamed

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList

/**
 * The media category (type 4): the apps whose package declares itself an audio, video or image
 * app.
 */
class MediaScreen(mainViewModel: MainViewModel) : ScreenType(mainViewModel, 4, null) {
    override val title: CharSequence?
        get() = context.getString(R.string.screens_title_media)

    private fun isMedia(itemInfo: ItemInfo): Boolean = try {
        // Flags 0 ask for no extra data, because only the category is read.
        val category = context.packageManager.getApplicationInfo(itemInfo.packageUser.packageName, 0).category
        category == ApplicationInfo.CATEGORY_AUDIO || category == ApplicationInfo.CATEGORY_VIDEO ||
                category == ApplicationInfo.CATEGORY_IMAGE
    } catch (e: PackageManager.NameNotFoundException) {
        // A package that is no longer installed counts as not media instead of failing the whole
        // screen.
        false
    }

    override fun bindItems() {
        val media = mainViewModel.feedManager.currentFeed.appItems.filter(::isMedia)
        // Sized for the clock row plus one per media app, for example 3 apps give a capacity of 4.
        val list = ScrollbarItemList(mainViewModel, media.size + 1)
        list.add(BaseClockItem(mainViewModel, mainViewModel.clockHelper.clockType))
        ScreenRows.addItems(mainViewModel, list, media)
        items = list.entries
        sections = list.offsets
    }
}
