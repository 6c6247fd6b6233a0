/*
 * Holds one day of serializable forecast data; timestamp defaults to time times 1000, so 60 gives
 * 60000.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

@Serializable // API
class DailyWeatherDataPoint(
    private val time: Long,
    private val summary: String,
    private val icon: String? = null,

    private val precipProbability: Float,

    private var temperatureHigh: Float,
    private var temperatureLow: Float,

    private val timestamp: Long = time * 1000
)
