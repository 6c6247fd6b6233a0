/*
 * Derives the home screen's background, text and accent colours from the current theme and hands
 * them out as LiveData. The text colour follows the theme manager's text mode, and in auto mode on
 * S and later the wallpaper's colour hints. colors() recomputes and sets a fresh Colors value on
 * every call, so callers see a theme change only when they call it again. The wallpaper commands
 * and offsets for the home window go through WallpaperManager.
 */
package dralalio.launcher.core

import android.Manifest
import android.app.Activity
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.IBinder
import android.view.ContextThemeWrapper
import androidx.core.app.ActivityCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R

/**
 * The home screen's colours, taken from the current theme (the text on the wallpaper by the text
 * colour mode), and the home window's link to the wallpaper behind it.
 */
class ColorsModel(private val mainViewModel: MainViewModel) {
    private val colors = MutableLiveData<Colors>()

    /**
     * Looked up on each access instead of being kept in a field.
     */
    private val wallpaperManager: WallpaperManager
        get() = WallpaperManager.getInstance(mainViewModel.context)

    class Colors(val backgroundColor: Int, val foregroundColor: Int, val accentColor: Int)

    fun getThemeRes(): Int = mainViewModel.themeManager.currentThemeRes

    /** Read again from the theme on each call, so a recreated home gets the current theme's colours. */
    fun colors(): LiveData<Colors> {
        // Wrapping the application context in the chosen theme makes the attributes resolve
        // against that theme; black and white are used when an attribute is missing.
        val themed = ContextThemeWrapper(mainViewModel.context, getThemeRes())
        colors.value = Colors(
                themed.themeColor(android.R.attr.colorBackground, Color.BLACK),
                textColor(themed),
                themed.themeColor(androidx.appcompat.R.attr.colorAccent, Color.WHITE))
        return colors
    }

    /**
     * The text colour of the mode: "light" and "dark" take the text of the dark and the light theme;
     * "auto" takes dark text where the wallpaper's colours support it (their hints, from S), else
     * light text, and the theme's when they say nothing.
     */
    private fun textColor(themed: Context): Int {
        // dark stays null in auto mode below S, or when the system returns no wallpaper colours,
        // and then the themed text colour is kept.
        val dark = when (mainViewModel.themeManager.textMode) {
            "light" -> false
            "dark" -> true
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
                    ?.let { it.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0 } else null
        }
        // Dark text comes from the light theme and light text from the dark one: when the hints
        // allow dark text, the light theme's primary text colour is used.
        val context = if (dark == null) themed
                else ContextThemeWrapper(mainViewModel.context, if (dark) R.style.LauncherTheme_Light else R.style.LauncherTheme_Dark)
        return context.themeColor(android.R.attr.textColorPrimary, Color.WHITE)
    }

    /** Before Oreo MR1 the wallpaper's colours can only be read from its image, which needs storage access. */
    fun requestPermission(activity: Activity) =
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)

    /** Passes a tap at the screen position on to a live wallpaper. */
    fun sendTap(windowToken: IBinder, position: Point) =
            wallpaperManager.sendWallpaperCommand(windowToken, WallpaperManager.COMMAND_TAP, position.x, position.y, 0, null)

    /** The home has one page, so the wallpaper stays centred behind its window. */
    fun setWindowToken(windowToken: IBinder) = wallpaperManager.setWallpaperOffsets(windowToken, 0.5f, 0.5f)

    /**
     * Reads one colour attribute from this context's theme; the TypedArray is recycled in finally,
     * so it is released even if getColor throws.
     */
    private fun Context.themeColor(attr: Int, fallback: Int): Int {
        val attributes = obtainStyledAttributes(intArrayOf(attr))
        try {
            return attributes.getColor(0, fallback)
        } finally {
            attributes.recycle()
        }
    }

    companion object {
        const val REQUEST_STORAGE = 5410
    }
}
