/*
 * Loads an optional typeface once, at construction, from a fixed file in the app's private files
 * directory.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.Typeface
import java.io.File

class CustomFontLoader(private val context: Context) {
    /**
     * Stays null when the font file does not exist.
     */
    var typeface: Typeface? = null
        private set

    init {
        loadCustomFont()
    }

    private fun loadCustomFont() {
        val fontFile = File(context.filesDir, "launcher_font.ttf")

        if (fontFile.exists()) {
            typeface = Typeface.createFromFile(fontFile)
        }
    }
}
