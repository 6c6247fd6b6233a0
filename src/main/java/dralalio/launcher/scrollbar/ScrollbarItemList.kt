/*
 * Each added row goes into entries. A row with a section either extends the last run, when its
 * section compares equal, or starts a new run at its own index.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.core.MainViewModel
import unnamed.HeaderItem

/**
 * Collects the rows of a screen together with their scrollbar sections: each run of rows in one
 * section becomes a [Section] with its start offset and row count. Rows without a section (headers)
 * belong to none.
 */
@Suppress("UNUSED_PARAMETER")
class ScrollbarItemList(mainViewModel: MainViewModel, capacity: Int) {
    val entries: MutableList<HeaderItem> = ArrayList(capacity)

    private val sections = ArrayList<Section>()

    /** The sections in list order. */
    val offsets: List<Section>
        get() = sections

    fun add(item: HeaderItem) {
        val section = item.scrollSection
        if (section != null) {
            val last = sections.lastOrNull()
            // Rows without a section don't break a run: A, A, header, A gives one section at
            // offset 0 with count 3, while A, B, A gives three sections.
            if (last == null || last.section.compareTo(section) != 0) {
                sections.add(Section(section, entries.size))
            }
            sections[sections.size - 1].count++
        }
        entries.add(item)
    }

    /** A run of rows of one section, starting at [offset] in the list. */
    class Section(val section: ScrollbarSection, val offset: Int) {
        var count = 0
            internal set

        override fun toString() = "Section(${section.name}, $offset, $count)"
    }
}
