/*
 * A plain holder with no logic; its fields keep the last values set.
 */
package dralalio.launcher.scrollbar

/**
 * The scroll state of the home list, kept up to date by LauncherListController: whether the list
 * can scroll, and the section of its first visible row.
 */
class ScrollManager {
    var isScrollable = false

    var currentSection: ScrollbarSection? = null

    /**
     * TYPE_NONE is 0, so this section sorts before every screen or letter section.
     */
    companion object {
        /** The section of rows that belong to no section. */
        @JvmField val SECTION_NONE = ScrollbarSection.create(ScrollbarSection.TYPE_NONE, "#")
    }
}
