/*
 * Registers itself as AppState.weather when built, and derives the clock header's weather state
 * from the weather manager plus a warning. The warning comes from a pending request that
 * getPendingRequest creates lazily. That request is kept until weather is turned off or
 * onRequestDone reports that the same request has finished.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.weather.PendingWeatherRequest

/**
 * What the clock header shows of the weather ([current]), and the weather request that waits for
 * the user ([getPendingRequest]).
 */
class WeatherModel(private val mainViewModel: MainViewModel) {
    private var pendingRequest: PendingWeatherRequest? = null

    init {
        // AppState.weather always holds the most recently built model.
        AppState.weather = this
    }

    fun current(): WeatherState {
        val warning = getPendingRequest()?.let { Warning(it.text()) }
        return WeatherState(mainViewModel.weatherManager.weatherState, warning)
    }

    /**
     * The request waiting for the location permission or GPS while weather is on; null when
     * weather is off or can be fetched.
     */
    fun getPendingRequest(): PendingWeatherRequest? {
        if (!mainViewModel.weatherManager.isEnabled) {
            pendingRequest = null
        } else if (pendingRequest == null && !LocationHelper.isGpsUsable(mainViewModel.context)) {
            pendingRequest = PendingWeatherRequest(mainViewModel)
        }
        return pendingRequest
    }

    fun onRequestDone(request: PendingWeatherRequest) {
        // Compared by identity, so a late callback from an older request cannot clear a newer one.
        if (pendingRequest === request) pendingRequest = null
    }

    /** Shows or hides home hint 7 (weather on, GPS unusable) after the weather state changed. */
    fun refreshHint() {
        mainViewModel.screenNavigator.homeSettings().hsiManager.refreshHsiType(7)
    }

    data class WeatherState(
        private val weather: PendingWeatherRequest.WeatherInfo?,
        private val warning: Warning?
    ) {
        fun weather() = weather
        fun warning() = warning
    }

    data class Warning(private val text: CharSequence) {
        fun text() = text
    }
}
