/*
 * Reads the two modes from mainViewModel.prefs, turns the background mode into a theme resource
 * and caches it in themeRes until reload is called. The pick methods show a single-choice dialog
 * built from a pair of label and value arrays, store the chosen value under its key and then run a
 * callback. The background choice reloads the theme and recreates the activity, while the text
 * choice only recomputes the colours.
 */
package dralalio.launcher.settings

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.PowerManager
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils
import unnamed.DialogBuilder
import unnamed.ListDialogs

/**
 * The background (theme) and on-wallpaper text colour modes, stored as the values of
 * background_theme_mode_value and text_theme_mode_value ("auto", "light", "dark"), and the theme
 * they give: light, dark, or black when USE_BLACK_AS_DARK_THEME is on.
 */
class ThemeManager(private val mainViewModel: MainViewModel) {

    /**
     * A missing preference reads as "auto"; any stored value other than "light" or "dark" also
     * acts as auto in isDark.
     */
    val backgroundMode: String
        get() = mainViewModel.prefs.getString(KEY_BACKGROUND_MODE, null) ?: MODE_AUTO

    val textMode: String
        get() = mainViewModel.prefs.getString(KEY_TEXT_MODE, null) ?: MODE_AUTO

    /**
     * 0 marks a theme not yet worked out, since no resource has that id.
     */
    private var themeRes = 0

    /** The theme for the current settings, as of the last [reload]. */
    val currentThemeRes: Int
        get() {
            if (themeRes == 0) reload()
            return themeRes
        }

    fun reload() {
        // Uses mainViewModel.context, while isBlackAsDarkTheme works the theme out afresh from the
        // given activity without touching the cache.
        themeRes = themeFor(mainViewModel.context)
    }

    /** Whether [activity] is to be shown in the black theme, black standing in for dark grey. */
    fun isBlackAsDarkTheme(activity: Activity): Boolean = themeFor(activity) == R.style.LauncherTheme_Black

    /** The label in [labelsRes] at the position of [mode] in [valuesRes] (the first if absent). */
    fun resolve(mode: String, @ArrayRes labelsRes: Int, @ArrayRes valuesRes: Int): CharSequence {
        val resources = mainViewModel.context.resources
        // Values ["auto", "light", "dark"] with mode "dark" give index 2 and so the third label;
        // an unknown mode gives -1 and falls back to the first label.
        val index = resources.getStringArray(valuesRes).indexOf(mode)
        return resources.getTextArray(labelsRes)[if (index >= 0) index else 0]
    }

    /** Lets the user choose the background mode; a new choice is stored and the theme applied. */
    fun pickBackgroundColorMode(activity: Activity) {
        // Only the labels differ by API level, matching how isDark decides "auto"; the values
        // array is the same on every level.
        val labels = if (LauncherUtils.isQOrLater) R.array.background_theme_mode_string_q
                else if (LauncherUtils.isPieOrLater) R.array.background_theme_mode_string_p
                else R.array.background_theme_mode_string
        pickMode(activity, R.string.pref_background_color_mode, labels, R.array.background_theme_mode_value,
                KEY_BACKGROUND_MODE, backgroundMode) {
            // The cache is refreshed before recreate, so the new activity reads the new theme.
            reload()
            activity.recreate()
        }
    }

    /**
     * Lets the user choose the colour mode of the text shown on the wallpaper; a new choice is
     * stored and the home's colours are given anew (ColorsModel).
     */
    fun updateWallpaperColors(activity: Activity) {
        pickMode(activity, R.string.pref_on_wallpaper_color_mode, R.array.text_theme_mode_string,
                R.array.text_theme_mode_value, KEY_TEXT_MODE, textMode) { mainViewModel.colorsModel.colors() }
    }

    private fun pickMode(activity: Activity, @StringRes titleRes: Int, @ArrayRes labelsRes: Int,
                         @ArrayRes valuesRes: Int, key: String, current: String, onChanged: () -> Unit) {
        val values = activity.resources.getStringArray(valuesRes)
        DialogBuilder(activity).apply {
            title(titleRes)
            // If the stored value is not among the values, initialSelection is -1.
            ListDialogs.singleChoice(this, labelsRes, initialSelection = values.indexOf(current)) { _, which, _ ->
                if (values[which] != current) {
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so the callback below already sees the new value.
                    mainViewModel.prefs.edit().putString(key, values[which]).apply()
                    onChanged()
                }
            }
            show()
        }
    }

    /**
     * The light check comes first, so the black-as-dark setting only matters when the result is
     * dark.
     */
    private fun themeFor(context: Context): Int = when {
        !isDark(context) -> R.style.LauncherTheme_Light
        mainViewModel.prefs.getBoolean(KEY_BLACK_AS_DARK, false) -> R.style.LauncherTheme_Black
        else -> R.style.LauncherTheme_Dark
    }

    // "auto" follows the system's dark mode from Q, Battery Saver on P, and before that the
    // wallpaper's main colour (as the labels of the three arrays say).
    private fun isDark(context: Context): Boolean = when (backgroundMode) {
        MODE_LIGHT -> false
        MODE_DARK -> true
        else -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            // A missing PowerManager counts as not dark.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
            // No wallpaper colours, or a primary colour with luminance 0.5 or more, count as
            // light; a black primary colour, with luminance 0, gives dark.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ->
                WallpaperManager.getInstance(context).getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
                        ?.primaryColor?.luminance()?.let { it < 0.5f } == true
            else -> false
        }
    }

    companion object {
        private const val KEY_BACKGROUND_MODE = "dralalio.launcher.key.DARK_BACKGROUND_MODE"
        private const val KEY_TEXT_MODE = "dralalio.launcher.key.DARK_TEXT_MODE"
        private const val KEY_BLACK_AS_DARK = "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME"
        private const val MODE_AUTO = "auto"
        private const val MODE_LIGHT = "light"
        private const val MODE_DARK = "dark"
    }
}
