/*
 * Finds the parts of the AppCompat SearchView layout by their ids and recolours each one; a part
 * that is not found is skipped.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import dralalio.launcher.R

/**
 * The toolbar search field, coloured to follow the wallpaper colours.
 */
class CustomSearchView(context: Context, attrs: AttributeSet?) : SearchView(context, attrs) {

    /**
     * Text and icons take the foreground colour, the hint the same at half alpha, and the
     * underline the accent colour.
     */
    fun setColors(accentColor: Int, foregroundColor: Int) {
        findViewById<TextView>(R.id.search_src_text)?.apply {
            setTextColor(foregroundColor)
            // Only alpha is halved: an opaque white foreground gives a hint of alpha 127 (255 / 2,
            // rounded down) with the same red, green and blue.
            setHintTextColor(ColorStateList.valueOf(
                    Color.argb(Color.alpha(foregroundColor) / 2, Color.red(foregroundColor),
                            Color.green(foregroundColor), Color.blue(foregroundColor))))
        }
        val iconTint = ColorStateList.valueOf(foregroundColor)
        // Every icon the layout may hold is tinted, whether or not it is currently visible.
        for (id in intArrayOf(R.id.search_button, R.id.search_mag_icon, R.id.search_close_btn,
                R.id.search_go_btn, R.id.search_voice_btn)) {
            findViewById<ImageView>(id)?.let { ImageViewCompat.setImageTintList(it, iconTint) }
        }
        // The plate's background is tinted, not replaced, so its own drawable stays.
        findViewById<android.view.View>(R.id.search_plate)?.let {
            ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(accentColor))
        }
    }
}
