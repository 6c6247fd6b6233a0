/*
 * Declares one method mapping a text string to a String or null.
 */
package unnamed

interface TextResolver {
    fun resolve(text: String): String?
}
