/*
 * Normalizes search text in a fixed order. It lower-cases with the root locale, optionally
 * collapses whitespace, then with GROUP_SIMILAR_LETTERS decomposes to NFD, strips combining marks
 * and spells out the letters in SPELT_OUT. The preference is read on every call, so text
 * normalized earlier keeps the rules in force at that time.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import java.text.Normalizer
import java.util.Locale

/**
 * Makes texts comparable for search. With GROUP_SIMILAR_LETTERS (on unless turned off) similar
 * letters count as one: accents and other marks are dropped ("é" is "e") and letters written as
 * two are spelt out ("ß" is "ss", "æ" is "ae"). Labels and queries must go through the same rules.
 */
class SearchHelper(private val mainViewModel: MainViewModel) {

    private val groupsSimilarLetters: Boolean
        get() = mainViewModel.prefs.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)

    /**
     * Lower case, and similar letters grouped when the preference says so. Without
     * [keepWhitespace], runs of whitespace become one space and the ends are trimmed.
     */
    fun normalize(text: String, keepWhitespace: Boolean): String {
        // Locale.ROOT keeps lower-casing the same whatever the device language.
        var result = text.lowercase(Locale.ROOT)
        if (!keepWhitespace) result = WHITESPACE.replace(result, " ").trim()
        if (groupsSimilarLetters) {
            // NFD splits "é" into "e" and a combining accent, which MARKS removes. Letters such as
            // "ø" or "đ" have no decomposition and are left for SPELT_OUT.
            result = MARKS.replace(Normalizer.normalize(result, Normalizer.Form.NFD), "")
            // The mapping pass is skipped when no letter needs spelling out.
            if (result.any { it in SPELT_OUT }) {
                result = buildString(result.length + 4) {
                    for (c in result) append(SPELT_OUT[c] ?: c)
                }
            }
        }
        return result
    }

    companion object {
        private val MARKS = Regex("\\p{M}+")
        private val WHITESPACE = Regex("\\s+")
        private val SPELT_OUT = mapOf(
            'ß' to "ss", 'æ' to "ae", 'œ' to "oe", 'ø' to "o", 'đ' to "d", 'ð' to "d",
            'ł' to "l", 'þ' to "th", 'ı' to "i",
        )
    }
}
