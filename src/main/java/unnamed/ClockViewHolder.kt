/*
 * Binds the clock, date and weather header item in the launcher list. Construction reads two
 * preferences to show or hide the clock and date, and registers click and long-click handlers for
 * the clock, date and weather button. It also draws the current weather and attaches a touch
 * listener that reports the screen point where each touch ends to searchState. updateWeather may
 * be called again later. It compares the new state with the last one it drew and updates only the
 * parts that changed.
 */
package unnamed

import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils

class ClockViewHolder(itemView: View, adapterClickListener: AdapterClickListener, mainViewModel: MainViewModel) : ItemAdapter.ViewHolder(itemView, adapterClickListener, mainViewModel) {
    /**
     * Read once per holder; a missing key counts as true.
     */
    private val showClock: Boolean = mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
    val clockView: TextView = itemView.findViewById(R.id.clock)
    val dateView: TextView = itemView.findViewById(R.id.date)
    private val weatherIconView: ImageView = itemView.findViewById(R.id.weather_icon)
    private val weatherTempView: TextView = itemView.findViewById(R.id.weather_temperature)
    /**
     * Shows the weather warning text, in the view with id battery_text.
     */
    private val warningView: TextView = itemView.findViewById(R.id.battery_text)

    private val weatherButton: View = itemView.findViewById(R.id.weather_button)
    /**
     * Last state drawn; null until the first updateWeather.
     */
    private var weatherState: WeatherModel.WeatherState? = null

    override fun isClockItem(): Boolean {
        return true
    }

    init {
        adapterClickListener.bindClick(this, clockView)
        adapterClickListener.bindClick(this, dateView)
        adapterClickListener.bindClick(this, weatherButton)
        adapterClickListener.bindLongClick(this, clockView)
        adapterClickListener.bindLongClick(this, dateView)
        adapterClickListener.bindLongClick(this, weatherButton)
        LauncherUtils.setViewVisible(clockView, showClock)
        LauncherUtils.setViewVisible(dateView, mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true))
        updateWeather()
        itemView.setOnTouchListener(ClockTouchListener(mainViewModel))
    }

    fun updateWeather() {
        val newWeatherState = AppState.weather.current()
        // Skips all work when the state equals the one already drawn.
        if (weatherState == newWeatherState) {
            return
        }
        val oldWeatherInfo = weatherState?.weather()
        val weatherInfo = newWeatherState.weather()
        val oldWarning = weatherState?.warning()
        val warning = newWeatherState.warning()

        // On the first call the old info is null, so if the new info is also null this block is
        // skipped and the views keep their layout defaults.
        if (oldWeatherInfo != weatherInfo) {
            val temperature = weatherInfo?.temperatureText()
            // A null or empty temperature hides the text.
            if (temperature.isNullOrEmpty()) {
                weatherTempView.visibility = View.GONE
            } else {
                weatherTempView.visibility = View.VISIBLE
                weatherTempView.text = temperature
            }

            // The button and icon are visible exactly when weather info exists, even if the
            // temperature is hidden.
            weatherButton.visibility = if (weatherInfo != null) View.VISIBLE else View.GONE

            weatherIconView.visibility = if (weatherInfo != null) View.VISIBLE else View.GONE
            weatherIconView.setImageDrawable(weatherInfo?.icon(itemView.context))

        }

        if (oldWarning != warning) {
            // A null warning leaves the warning text empty.
            warningView.text = warning?.text()
        }

        // Stored last, so the next call compares against what was drawn.
        weatherState = newWeatherState
    }

    override fun toString(): String {
        return "ClockViewHolder{" + super.toString() + "}"
    }

    private class ClockTouchListener(private val mainViewModel: MainViewModel) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                // Screen point is the view's on-screen origin plus the touch offset within the
                // view; a view at (100, 300) touched at (20, 15) gives (120, 315).
                val location = intArrayOf(0, 0)
                v.getLocationOnScreen(location)
                val index = event.actionIndex
                location[0] += event.getX(index).toInt()
                location[1] += event.getY(index).toInt()
                // reports the screen position where the touch ended
                mainViewModel.searchState.postEventWithPayload(40, Point(location[0], location[1]))
            }
            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            return false
        }
    }
}
