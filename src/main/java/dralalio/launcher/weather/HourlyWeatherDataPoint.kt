/*
 * Holds one hour of forecast data; only timestamp is public, and it defaults to time times 1000.
 */
package dralalio.launcher.weather

import kotlinx.serialization.Serializable

@Serializable // API
class HourlyWeatherDataPoint(
    private val time: Long,
    private val summary: String,
    private val icon: String? = null,

    private var temperature: Float,
    private val precipProbability: Float,

    val timestamp: Long = time * 1000
)
