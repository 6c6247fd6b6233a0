/*
 * Holds the weather model in a process-wide singleton; reading it before it is set throws
 * UninitializedPropertyAccessException.
 */
package unnamed

/** Process-wide access to the running app's state, for views that are not handed the view model. */
object AppState {
    /** The weather of the app's view model; set when its [WeatherModel] is made. */
    lateinit var weather: WeatherModel
        /**
         * Only code in this module can set it.
         */
        internal set
}
