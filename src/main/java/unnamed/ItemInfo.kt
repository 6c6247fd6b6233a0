/*
 * Holds a displayable item: its identity (infoID), the display data set by a single bind call,
 * thread-safe usage and rank counters, and an image that loads lazily. Equality and hashing go by
 * infoID only, so two instances for the same record count as one in sets and maps. Subclasses must
 * call bind before label, normalizedLabel or section is read. Images load through coroutines on
 * the main dispatcher, with loadImage itself run on KotlinUtil.ioScope, and the companion picks
 * one of two orderings based on a preference.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.details.ItemDetails
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.PackageUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

abstract class ItemInfo(
        protected val mainViewModel: MainViewModel,
        val packageUser: PackageUser,
        val infoID: UsageRecord
) : ItemDetails, CoroutineScope {
    protected val context: Context = mainViewModel.context
    /**
     * Reading this lateinit property, or normalizedLabel or section, before bind throws
     * UninitializedPropertyAccessException.
     */
    final override lateinit var label: String
        private set
    lateinit var normalizedLabel: String
        private set
    var icon: Drawable? = null
        private set
    /**
     * Starts as the bound icon, is replaced by loadImage's result and is cleared by detach; icon
     * keeps the value given to bind.
     */
    override var image: Drawable? = null
    override var isImageLoaded = false
    lateinit var section: ScrollbarSection
        private set
    private var nextUpdateTime = 0L
    /**
     * AtomicInteger makes each get and set atomic across threads, and both comparators read these
     * counters.
     */
    private val usage = AtomicInteger()
    private val rank = AtomicInteger()

    /**
     * With Dispatchers.Main, the body launched in setImageAsync runs on the main thread, so image,
     * isImageLoaded and the holder are updated there.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun equals(other: Any?) = this === other || other is ItemInfo && infoID == other.infoID
    override fun hashCode() = infoID.hashCode()
    override fun toString() = "$label($infoID)"

    fun getRank() = rank.get()

    fun getUsage() = usage.get()
    fun getItemType() = infoID.type

    /**
     * Throws IllegalStateException when the id is 0; otherwise it returns this so the call can be
     * chained.
     */
    fun requireValidId(): ItemInfo {
        check(infoID.id != 0) { "ItemInfo ID is 0" }
        return this
    }

    /**
     * Clearing isImageLoaded lets the next setImageAsync load the image again.
     */
    fun detach() {
        image = null
        isImageLoaded = false
        mainViewModel.itemChangeListener.onItemChanged(this)
    }

    protected fun bind(id: Int, label: String, normalizedLabel: String, icon: Drawable?, extra: Int,
                       section: ScrollbarSection, usage: Int, rank: Int) {
        // Throws IllegalArgumentException when the id differs from infoID.id, so an instance can
        // only be bound to its own record.
        require(id == infoID.id) { "id doesn't match: $id vs ${infoID.id}" }
        this.label = label
        this.normalizedLabel = normalizedLabel
        this.icon = icon
        this.section = section
        this.usage.set(usage)
        this.rank.set(rank)
        image = icon
        // A null icon leaves isImageLoaded as it was instead of resetting it.
        if (image != null) isImageLoaded = true
    }

    // Loads the image off the main thread unless the holder already shows it or it is already loaded.
    fun setImageAsync(asyncImageViewHolder: AsyncImageViewHolder) {
        if (asyncImageViewHolder.showsImage(image)) return
        if (isImageLoaded) return
        val job = launch {
            // loadImage runs on KotlinUtil.ioScope, and the coroutine then resumes on the main
            // thread to store the result.
            image = withContext(KotlinUtil.ioScope) { loadImage() }
            isImageLoaded = true
            asyncImageViewHolder.setImage(image)
        }
        asyncImageViewHolder.setJob(job)
    }

    abstract override fun loadImage(): Drawable
    abstract fun open(v: View? = null, item: ScreenItem? = null, options: Bundle? = LauncherUtils.makeViewTransitionOptions(v))
    protected fun startItem(item: ScreenItem?) {
        mainViewModel.itemOpener.open(this, item)
    }

    open fun onWidgetBounds(r: Rect?, options: Bundle?) {}
    abstract fun isPinnable(): Boolean

    /** True when the user gave this item an icon of their own (which "reset icon" undoes). */
    open fun hasCustomIcon() = false

    // Allows at most one update every 30 minutes.
    fun tryUpdate(now: Long): Boolean {
        if (now < nextUpdateTime) return false
        // 1800000 ms is 30 minutes. For example, a call with now=0 passes and sets the next
        // allowed time to 1800000, so any call before that returns false.
        nextUpdateTime = now + 1800000
        return true
    }

    fun setUsage(usage: Int) {
        this.usage.set(usage)
    }

    private class AlphabeticComparator : Comparator<ItemInfo> {
        override fun compare(o1: ItemInfo, o2: ItemInfo): Int {
            // Orders by section, then by label, then by higher id first; with equal section and
            // label, ids 3 and 5 give 5−3=2, so the item with id 5 comes first.
            if (o1.section.compareTo(o2.section) != 0) return o1.section.compareTo(o2.section)
            if (o1.normalizedLabel.compareTo(o2.normalizedLabel) != 0) return o1.normalizedLabel.compareTo(o2.normalizedLabel)
            return o2.infoID.id - o1.infoID.id
        }
    }

    private class SmartComparator : Comparator<ItemInfo> {
        override fun compare(o1: ItemInfo, o2: ItemInfo): Int {
            if (o1.section.compareTo(o2.section) != 0) return o1.section.compareTo(o2.section)
            // Orders by higher usage first: usage 10 against 4 gives 4−10=−6, so the item with
            // usage 10 comes first. Ties fall back to higher rank, then label, then higher id.
            if (o2.getUsage() - o1.getUsage() != 0) return o2.getUsage() - o1.getUsage()
            if (o2.getRank() - o1.getRank() != 0) return o2.getRank() - o1.getRank()
            if (o1.normalizedLabel.compareTo(o2.normalizedLabel) != 0) return o1.normalizedLabel.compareTo(o2.normalizedLabel)
            return o2.infoID.id - o1.infoID.id
        }
    }

    companion object {
        private val smartComparator: Comparator<ItemInfo> = SmartComparator()
        private val alphabeticComparator: Comparator<ItemInfo> = AlphabeticComparator()
        /**
         * The preference defaults to true, so the smart order is used unless the key is set to
         * false; both comparators are shared singletons that hold no state.
         */
        fun getComparator(mainViewModel: MainViewModel): Comparator<ItemInfo> =
                if (mainViewModel.prefs.getBoolean("dralalio.launcher.key.SMART_SORT", true)) smartComparator else alphabeticComparator
    }
}
