/*
 * Records analytics as debug log lines, gated on the stored consent. Properties collect in a map
 * that is printed with every later event, and reset empties that map.
 */
package unnamed

import android.app.Activity
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.DialogUtil

/**
 * The app's analytics: while the user agreed (see [CollectionSettings]), events and properties go
 * to a plain local log. Nothing is sent anywhere.
 */
class EventLogger(private val mainViewModel: MainViewModel) {
    private val properties = HashMap<String, String>()

    /**
     * A new settings object is built on each read, so a change of consent is seen at once.
     */
    private val settings
        get() = CollectionSettings.get(mainViewModel.context)

    fun isEnabled() = settings.isEnabled()

    fun setEnabled(enabled: Boolean) {
        settings.setEnabled(enabled)
        Log.debug("analytics " + if (enabled) "enabled" else "disabled")
    }

    /** Asks the user for consent in the analytics dialog. */
    fun requestConsent(activity: Activity) {
        DialogUtil.showAnalyticsDialog(this, activity, isEnabled())
    }

    fun logEvent(name: String) {
        // Every event line carries all the properties set so far.
        if (isEnabled()) Log.debug("analytics event: $name $properties")
    }

    fun logWeather(reading: WeatherReading) {
        if (isEnabled()) {
            // The temperature is always given in Celsius.
            Log.debug("analytics weather: ${reading.getTemperature(WeatherReading.CELSIUS)} C, " +
                "conditions ${reading.conditions.joinToString()}")
        }
    }

    fun setNotificationAccessEnabled(enabled: Boolean) = setProperty("notification_access", enabled.toString())

    /** Forgets the properties set so far. */
    fun reset() {
        properties.clear()
        if (isEnabled()) Log.debug("analytics reset")
    }

    private fun setProperty(name: String, value: String) {
        // The property is stored even without consent; only the log line depends on consent.
        properties[name] = value
        if (isEnabled()) Log.debug("analytics property: $name = $value")
    }
}
