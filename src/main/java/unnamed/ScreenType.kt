package unnamed

import android.annotation.SuppressLint
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollbarItemList
import dralalio.launcher.util.DrawableInfo
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.SwitchCaseException
import java.util.Objects

/**
 * positions is passed to ScreenBase and also decides below whether this screen listens for item
 * changes.
 */
abstract class ScreenType protected constructor(protected val mainViewModel: MainViewModel,
                                                val type: Int,
                                                positions: Array<Int>?) : ScreenBase(positions) {

    protected val context
        get() = mainViewModel.context

    /**
     * The title/label of the screen. This can either be used as an actual title of the screen
     * (if there isn't already one) or as a label for the screen selector.
     */
    open val title: CharSequence? = null

    /**
     * Style information of this screen.
     */
    open val styleInfo: DrawableInfo? = null

    /**
     * Whether this screen is loading.
     */
    private var loading = false

    /**
     * Layout information for adapter view management.
     * Null if layout info isn't available or needed.
     */
    open val layoutInfo: LayoutInfo? = null

    /**
     * Read once at construction; the manager is assumed not to change for the screen's lifetime.
     */
    protected val screenManager = mainViewModel.screenManager

    /**
     * Items on screen.
     */
    var items: MutableList<HeaderItem> = ArrayList(0)
        protected set

    protected val itemsMutable
        get() = items

    var sections: List<ScrollbarItemList.Section> = emptyList()
        protected set

    /**
     * Indicates whether the items of this screen have been changed.
     */
    private var dirty: Boolean = false
    protected val isDirty
        get() = dirty

    fun markDirty() {
        dirty = true
    }

    /**
     * Whether the content of this screen can be scrolled.
     */
    open fun isScrollable() = true
    open fun isLoading() = loading
    open fun isDragEnabled() = false

    protected open val isEditable
        get() = false

    protected open val rootScreen
        get() = this

    init {
        // A null or non-empty array registers the listener; only an empty array skips it. onDetach
        // removes it again.
        if (positions == null || positions.isNotEmpty()) {
            mainViewModel.itemListeners.add(this)
        }
    }

    fun updateNotifications(packageUsers: List<PackageUser>) {
        val isActive = isActiveScreen()
        val count = items.size
        for (i in 0 until count) {
            val item = items[i]
            if (item is WrappedNotificationItem) {
                val itemInfo = item.itemInfo
                // Only app items (item type 0) are rewrapped; shortcuts and widgets are left
                // unchanged.
                if (packageUsers.contains(itemInfo.packageUser) && itemInfo.getItemType() == 0) {
                    items[i] = mainViewModel.notificationManager.wrapNotification(item)
                    // Inactive screens have their list updated without adapter notifications.
                    if (isActive) {
                        screenManager.notifyItemChanged(i)
                    }
                }
            }
        }
    }

    open fun onAttach() {
        mainViewModel.navigator.push(rootScreen, false)
        mainViewModel.screenListeners.register(this)
        screenManager.cacheItems(items)
    }

    open fun onStart() {}

    open fun onStop() {}

    open fun onDetach() {
        mainViewModel.itemListeners.remove(this)
    }

    abstract fun bindItems()

    /** Items the screen shows changed: it is marked dirty, and rebuilt at once when shown. */
    override fun onContentChanged() {
        markDirty()
        screenManager.onScreenChanged(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScreenType) return false

        // Equality depends only on type, so two instances of the same type are equal whatever
        // their items. hashCode matches this.
        return type == other.type
    }

    override fun hashCode(): Int {
        return Objects.hash(type)
    }

    override fun toString(): String {
        return "ScreenType: $type"
    }

    fun isHomeScreen(): Boolean {
        // Per createScreen, these are the favorites and full screens.
        return type == 0 || type == 1
    }

    fun isActiveScreen(): Boolean {
        return screenManager.isActive(this)
    }

    open fun clearDirty() {
        dirty = false
    }

    companion object {
        @SuppressLint("SwitchIntDef")
        fun createScreen(mainViewModel: MainViewModel, type: Int): ScreenType {
            // Any type not listed here, for example 3 or 4, throws SwitchCaseException.
            return when (type) {
                -1 -> AttachmentScreen(mainViewModel)
                0 -> FavoritesScreen(mainViewModel)
                1 -> FullScreen(mainViewModel)
                2 -> SelectableScreen(mainViewModel)
                5 -> SearchScreen(mainViewModel)
                6 -> FolderScreen(mainViewModel)
                10 -> AppItemScreen(mainViewModel)
                13 -> WidgetListScreen(mainViewModel)
                else -> throw SwitchCaseException(type)
            }
        }
    }
}
