/*
 * A value type whose compareTo orders by the same three fields that the data class's equals uses,
 * so two sections compare as 0 exactly when they are equal. forLabel maps a label to a letter
 * section, and create builds a section at position 0.
 */
package dralalio.launcher.scrollbar

import java.util.Locale

/**
 * A section of a list as the scrollbar shows it: its type, its position (or screen id, for
 * [TYPE_SCREEN]) and its name. Sections order by type, then position, then name, so the letter
 * sections of the app list sort "#" first and then alphabetically.
 */
data class ScrollbarSection(
        val sectionType: Int,
        val positionOrScreenId: Int,
        val name: String
) : Comparable<ScrollbarSection> {

    override fun compareTo(other: ScrollbarSection): Int {
        if (sectionType != other.sectionType) return sectionType.compareTo(other.sectionType)
        if (positionOrScreenId != other.positionOrScreenId) return positionOrScreenId.compareTo(other.positionOrScreenId)
        return name.compareTo(other.name)
    }

    companion object {
        const val TYPE_NONE = 0
        const val TYPE_SCREEN = 3
        const val TYPE_LETTER = 8

        fun create(sectionType: Int, name: String) = ScrollbarSection(sectionType, 0, name)

        /**
         * The letter section of a normalized label: its first letter upper-cased, or "#" when it
         * starts with anything else (or is empty).
         */
        fun forLabel(normalizedLabel: String): ScrollbarSection {
            val first = normalizedLabel.firstOrNull()
            // Character.isLetter admits non-Latin letters too: "éclair" gives "É", which sorts
            // after "Z" because names compare by char value. Locale.ROOT keeps the upper-casing
            // the same in every device language.
            val name = if (first != null && Character.isLetter(first)) first.toString().uppercase(Locale.ROOT) else "#"
            return ScrollbarSection(TYPE_LETTER, 0, name)
        }
    }
}
