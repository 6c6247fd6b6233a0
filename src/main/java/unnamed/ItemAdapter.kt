/*
 * Shows a list of HeaderItem rows in a RecyclerView; each row picks its view type, builds its
 * holder and binds itself. onCreateViewHolder asks the first row with the requested type, so every
 * row of a type must build the same kind of holder. Holders register their clickable views through
 * bindClick and bindLongClick once, when they are built. At tap time the adapter looks up the row
 * now at the holder's position and forwards the tap to it if it is an ItemInteractor. That way a
 * recycled holder always reaches the row it currently shows.
 */
package unnamed

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import kotlinx.coroutines.Job

/**
 * A RecyclerView adapter of [HeaderItem]s. The first row of a view type makes the holders of that
 * type; taps and long presses on bound views reach the row's [ItemInteractor].
 */
open class ItemAdapter(protected val mainViewModel: MainViewModel) :
    RecyclerView.Adapter<ItemAdapter.ViewHolder>(), AdapterClickListener {

    /**
     * Subclasses supply the rows; the adapter only reads them.
     */
    protected open var items: List<HeaderItem> = emptyList()

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType

    /**
     * Null for any position outside the list, including RecyclerView.NO_POSITION (-1).
     */
    fun getItem(position: Int): HeaderItem? = items.getOrNull(position)

    /**
     * first throws when no row has the type; RecyclerView only asks for types that getItemViewType
     * returned from the current rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        items.first { it.viewType == viewType }.createViewHolder(parent, this)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        items[position].onBind(holder)
    }

    /**
     * bindingAdapterPosition is NO_POSITION while the holder is unbound or being removed, which
     * gives null and so ignores the tap.
     */
    private fun interactorOf(viewHolder: ViewHolder): ItemInteractor? =
        getItem(viewHolder.bindingAdapterPosition) as? ItemInteractor

    override fun bindClick(viewHolder: ViewHolder, view: View) {
        view.setOnClickListener { v -> interactorOf(viewHolder)?.onItemClick(viewHolder, v) }
    }

    override fun bindLongClick(viewHolder: ViewHolder, view: View) {
        // Returns false when the row is not an interactor, so the long press is not consumed.
        view.setOnLongClickListener { v -> interactorOf(viewHolder)?.onItemLongClick(viewHolder, v) ?: false }
    }

    open class ViewHolder(
        itemView: View,
        protected val adapterClickListener: AdapterClickListener,
        protected val mainViewModel: MainViewModel,
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The list's drag callback refuses to drag holders that return true.
         */
        open fun isClockItem(): Boolean = false
    }

    /**
     * The holder of an item row (screens_item_row): icon, label, notification dot and, in
     * selection screens, a check box. The whole row takes taps and long presses. The icon may be
     * loaded in the background; a new bind cancels a load still running for the old item.
     */
    class RowViewHolder(
        itemView: View,
        adapterClickListener: AdapterClickListener,
        mainViewModel: MainViewModel,
    ) : ViewHolder(itemView, adapterClickListener, mainViewModel), AsyncImageViewHolder {
        /**
         * The !! lookups throw when the holder is built if the layout lacks one of these views.
         */
        val iconView: ImageView = itemView.findViewById(R.id.screens_item_icon)!!
        val labelView: TextView = itemView.findViewById(R.id.screens_item_label)!!
        private val badgeView: View = itemView.findViewById(R.id.screens_item_badge)!!
        private val checkView: CheckBox = itemView.findViewById(R.id.screens_item_check)!!
        /**
         * The background icon load started for the current bind, kept so the next bind can cancel
         * it.
         */
        private var job: Job? = null

        /**
         * Bound once per holder rather than per bind; the listeners resolve the row at tap time.
         */
        init {
            adapterClickListener.bindClick(this, itemView)
            adapterClickListener.bindLongClick(this, itemView)
        }

        /**
         * Shows the label and icon; a null selected hides the check box, a true or false shows it
         * checked or not. Bold marks the emphasized row (the top search result).
         */
        fun bind(label: CharSequence, icon: Drawable?, badge: Boolean, selected: Boolean?, emphasized: Boolean = false) {
            // Cancelled first, so a load for the previous item cannot put its icon over the new
            // one.
            job?.cancel()
            job = null
            labelView.text = label
            labelView.setTypeface(null, if (emphasized) Typeface.BOLD else Typeface.NORMAL)
            // An empty label hides the text view, freeing its space.
            labelView.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
            iconView.setImageDrawable(icon)
            // The icon follows the chosen icon size (ICON_SIZE_TYPE).
            val size = mainViewModel.iconSizeManager.iconSize
            // Only width is compared and only a change reassigns the params, so an unchanged size
            // triggers no new layout request.
            if (iconView.layoutParams.width != size) iconView.layoutParams = iconView.layoutParams.apply { width = size; height = size }
            badgeView.visibility = if (badge) View.VISIBLE else View.GONE
            checkView.visibility = if (selected == null) View.GONE else View.VISIBLE
            // Null leaves the hidden box unchecked.
            checkView.isChecked = selected == true
        }

        /**
         * Compares by identity; a null image never counts as shown.
         */
        override fun showsImage(image: Drawable?): Boolean = image != null && iconView.drawable === image

        override fun setImage(image: Drawable?) {
            iconView.setImageDrawable(image)
        }

        /**
         * Stored so that the next bind cancels this job.
         */
        override fun setJob(job: Job) {
            this.job = job
        }

        companion object {
            fun create(parent: ViewGroup, adapterClickListener: AdapterClickListener, mainViewModel: MainViewModel) =
                RowViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.screens_item_row, parent, false),
                    adapterClickListener,
                    mainViewModel
                )
        }
    }

    /** The holder of a title row (screens_title_row); the row is tappable. */
    class TitleViewHolder(
        itemView: View,
        adapterClickListener: AdapterClickListener,
        mainViewModel: MainViewModel,
    ) : ViewHolder(itemView, adapterClickListener, mainViewModel) {
        /**
         * The inflated layout's root must itself be a TextView, or this cast throws.
         */
        val titleView: TextView = itemView as TextView

        /**
         * Title rows take taps only, not long presses.
         */
        init {
            adapterClickListener.bindClick(this, itemView)
        }

        companion object {
            fun create(parent: ViewGroup, adapterClickListener: AdapterClickListener, mainViewModel: MainViewModel) =
                TitleViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.screens_title_row, parent, false),
                    adapterClickListener,
                    mainViewModel
                )
        }
    }
}
