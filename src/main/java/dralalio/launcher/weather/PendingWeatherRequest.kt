/*
 * Moves a weather request through its two preconditions: the fine location permission and enabled
 * GPS. execute checks them in that order and, when interactive, asks the user for the first one
 * that is missing. Without interaction, a missing precondition leaves the request pending. Once
 * both hold, the request reports itself done to the weather model and asks the weather manager for
 * fresh data.
 */
package dralalio.launcher.weather

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.provider.Settings
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LocationHelper
import java.util.Locale
import unnamed.CrashReporter

/**
 * A weather request that waits for the user: for the location permission (request code 5400) or
 * for GPS to be turned on (request code 5403). [execute] takes the next step; once both are there,
 * the weather is fetched and the request is done.
 */
class PendingWeatherRequest(private val mainViewModel: MainViewModel) {

    /**
     * @param interactive whether the user may be asked (permission dialog or location settings);
     * false only re-checks, e.g. on return from the location settings.
     */
    @JvmOverloads
    fun execute(activity: Activity, interactive: Boolean = false) {
        val context = mainViewModel.context
        // Each call handles only the first missing precondition, so the permission is always
        // settled before GPS is asked for.
        when {
            !LocationHelper.hasFineLocationPermission(context) ->
                if (interactive) LocationHelper.requestLocationPermission(activity)
            !LocationHelper.isGpsEnabled(context) ->
                if (interactive) openGpsSettings(activity)
            else -> {
                // The request is reported done to the weather model before the refresh starts.
                mainViewModel.weatherModel.onRequestDone(this)
                mainViewModel.weatherManager.refreshIfStale(System.currentTimeMillis(), true)
            }
        }
    }

    /** What the request waits for, e.g. "Turn on location to see the weather". */
    fun text(): CharSequence = describeLocation(mainViewModel.context)

    private fun openGpsSettings(activity: Activity) {
        // When no app answers the location settings intent, the user gets a not-found message and
        // the request stays pending.
        try {
            // The result comes back to LocationHelper.onActivityResult, which executes this again.
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 5403)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(activity)
        }
    }

    /** The weather shown in the header: the temperature text and the conditions' icon. */
    data class WeatherInfo(
        private val temperature: CharSequence,
        @DrawableRes private val iconRes: Int,
        private val showIcon: Boolean
    ) {
        /**
         * toString gives a plain String, dropping any styling the temperature text carried.
         */
        fun temperatureText(): String? = temperature.toString()

        /**
         * With showIcon false, no drawable is loaded and the caller gets null.
         */
        fun icon(context: Context): Drawable? =
            if (showIcon) AppCompatResources.getDrawable(context, iconRes) else null
    }

    companion object {
        /**
         * A stored choice overrides the locale default. With nothing stored and a US default
         * locale, "US" is in IMPERIAL_COUNTRIES, so usesMetric returns false. A locale with no
         * country gives an empty code and so metric.
         */
        private const val METRIC_KEY = "dralalio.launcher.key.USE_METRIC_UNITS"
        /**
         * getSummary shows the stored name first; with none stored, the row shows the location
         * state instead.
         */
        private const val LOCATION_NAME_KEY = "dralalio.launcher.key.WEATHER_LOCATION_NAME"

        /** Countries that measure temperature in Fahrenheit. */
        private val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM", "BS", "BZ", "KY", "PW")

        /**
         * Whether temperatures are shown in Celsius: the units preference, by default metric
         * unless the device's country uses Fahrenheit.
         */
        @JvmStatic
        fun usesMetric(preferences: SharedPreferences): Boolean =
            preferences.getBoolean(METRIC_KEY, Locale.getDefault().country !in IMPERIAL_COUNTRIES)

        /** The weather location row's summary: the stored location name, else the location state. */
        @JvmStatic
        fun getSummary(mainViewModel: MainViewModel): CharSequence =
            mainViewModel.prefs.getString(LOCATION_NAME_KEY, null) ?: describeLocation(mainViewModel.context)

        /**
         * Runs the same checks in the same order as execute, so the text names the step execute
         * would take next.
         */
        private fun describeLocation(context: Context): CharSequence = context.getString(when {
            !LocationHelper.hasFineLocationPermission(context) -> R.string.system_weather_needs_permission
            !LocationHelper.isGpsEnabled(context) -> R.string.system_weather_needs_gps
            else -> R.string.system_weather_current_location
        })
    }
}
