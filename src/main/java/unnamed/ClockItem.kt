/*
 * Binds and handles taps on the clock header row. onBind fills time and date from the clock helper
 * and reports how far the visible text reaches down the row. onItemClick sends a tapped clock,
 * date or weather button to its own screen, and onItemLongClick may open the overlay.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.log
import dralalio.launcher.weather.WeatherManager
import unnamed.ItemAdapter.ViewHolder

class ClockItem(
    mainViewModel: MainViewModel,
    minHeight: Int,
) : BaseClockItem(mainViewModel, 2, BaseClockItem.HEADER_ID, minHeight), ItemInteractor {

    private val timeManager = mainViewModel.clockHelper

    override val viewType get() = VIEW_TYPE_CLOCK

    override fun equals(other: Any?): Boolean = other is ClockItem

    override fun hashCode(): Int = super.hashCode()

    override fun toString() = "Clock"

    override val columnSpan: Int
        get() = if (mainViewModel.overlayModel.displaySize.isTablet) 3 else 1

    override fun onItemClick(viewHolder: ViewHolder, v: View) {
        super.onItemClick(viewHolder, v)

        // When the host's kind is 6, only the base class handling above runs and nothing is
        // opened.
        if (host.kind == 6) return

        // Only the clock, date and weather views act; any other view id returns without doing
        // anything.
        val intent = when (v.id) {
            R.id.clock ->
                Intent(AlarmClock.ACTION_SHOW_ALARMS)
            R.id.date ->
                Intent(
                    Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                        .build()
                )
            // The weather button opens its details with a transition, closes the home controller
            // and logs the event, then returns so the launch below is skipped.
            R.id.weather_button -> {
                WeatherManager.openWeatherDetails(
                    context,
                    v.clipBounds,
                    LauncherUtils.makeViewTransitionOptions(v)
                )
                mainViewModel.homeController.close()
                mainViewModel.analytics.logEvent("opened_weather_forecast")
                return
            }
            else -> return
        }
        // The flags start the chosen screen in a fresh task above home; a missing handler or a
        // denied permission is reported rather than thrown.
        try {
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            )
            val options = LauncherUtils.makeViewTransitionOptions(v)
            ActivityStarter.startActivity(context, intent, options)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.report(context)
        } catch (e: SecurityException) {
            CrashReporter.report(context)
            e.log()
        }
    }

    override fun onItemLongClick(viewHolder: ViewHolder, v: View): Boolean {
        // The long press is consumed only when the overlay is in state 0 and gets opened;
        // otherwise false passes it on.
        if (mainViewModel.overlayModel.state == 0) {
            mainViewModel.overlayModel.open()
            return true
        }
        return false
    }

    override fun onBind(viewHolder: ViewHolder) {
        super.onBind(viewHolder)

        val holder = viewHolder as ClockViewHolder

        holder.clockView.text = timeManager.time
        holder.dateView.text = timeManager.date
        holder.updateWeather()

        // Height runs from the top of the first visible view, clock before date, to the row
        // bottom: bottom 300 and clock top 40 give 260; with both hidden it is 0.
        val height = when {
            holder.clockView.visibility == View.VISIBLE ->
                viewHolder.itemView.bottom - holder.clockView.top
            holder.dateView.visibility == View.VISIBLE ->
                viewHolder.itemView.bottom - holder.dateView.top
            else ->
                0
        }
        mainViewModel.heightUtil.setHeight(height)
    }
}
