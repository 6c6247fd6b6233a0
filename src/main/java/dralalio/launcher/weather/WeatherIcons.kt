/*
 * Maps a reading's set of condition codes to one header drawable. It takes the highest-ranked
 * condition that is present and switches on it.
 */
package dralalio.launcher.weather

import android.content.Context
import androidx.annotation.DrawableRes
import dralalio.launcher.R
import unnamed.WeatherReading

/** Picks the header icon for a reading's conditions. */
object WeatherIcons {

    /** Conditions from the most to the least telling; the first one present picks the icon. */
    private val PRIORITY = intArrayOf(
        WeatherReading.CONDITION_STORMY,
        WeatherReading.CONDITION_SNOWY,
        WeatherReading.CONDITION_ICY,
        WeatherReading.CONDITION_RAINY,
        WeatherReading.CONDITION_FOGGY,
        WeatherReading.CONDITION_HAZY,
        WeatherReading.CONDITION_WINDY,
        WeatherReading.CONDITION_CLOUDY,
        WeatherReading.CONDITION_CLEAR
    )

    @DrawableRes
    @Suppress("UNUSED_PARAMETER")
    fun getIconRes(context: Context, conditions: IntArray?): Int {
        // Scans PRIORITY rather than the input, so input order does not matter; e.g. {CLOUDY,
        // RAINY} gives RAINY and the rain icon. A null or empty array, or one holding only codes
        // that are not in PRIORITY, gives CONDITION_UNKNOWN.
        val condition = PRIORITY.firstOrNull { conditions?.contains(it) == true }
            ?: WeatherReading.CONDITION_UNKNOWN
        // Snowy and icy share the snow icon, and foggy and hazy share the fog icon. Anything else
        // gets the unknown icon.
        return when (condition) {
            WeatherReading.CONDITION_STORMY -> R.drawable.system_weather_storm
            WeatherReading.CONDITION_SNOWY, WeatherReading.CONDITION_ICY -> R.drawable.system_weather_snow
            WeatherReading.CONDITION_RAINY -> R.drawable.system_weather_rain
            WeatherReading.CONDITION_FOGGY, WeatherReading.CONDITION_HAZY -> R.drawable.system_weather_fog
            WeatherReading.CONDITION_WINDY -> R.drawable.system_weather_wind
            WeatherReading.CONDITION_CLOUDY -> R.drawable.system_weather_cloudy
            WeatherReading.CONDITION_CLEAR -> R.drawable.system_weather_clear
            else -> R.drawable.system_weather_unknown
        }
    }
}
