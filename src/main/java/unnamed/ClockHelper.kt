/*
 * Formats the header's time and date from two patterns, which are cached at construction and
 * rebuilt by update. clockType packs two preferences as bits, 1 for the clock and 2 for the date,
 * so showing both gives 3. Registering with the presenter makes onTick redraw the clock each
 * minute and onStop mark the time pattern stale. The first tick after the home returns therefore
 * picks up a changed 12/24-hour setting. swap exchanges which pattern each text uses.
 */
package unnamed

import android.text.format.DateFormat
import dralalio.launcher.core.MainViewModel
import java.util.Locale

/**
 * The clock of the header (mainViewModel.clockHelper): the time and date texts, the 12/24-hour
 * format with the AM/PM preference, and the clock kind that follows SHOW_CLOCK and SHOW_CALENDAR.
 * [update] reads the preferences again and redraws the clock header; each minute tick of the
 * presenter redraws it too.
 */
class ClockHelper(private val mainViewModel: MainViewModel) : LauncherPresenter.TickListener {
    private val context
        get() = mainViewModel.context

    /**
     * These patterns are built at construction and read the context and preferences through the
     * view model.
     */
    private var timePattern = makeTimePattern()
    private var datePattern = makeDatePattern()

    /** Set while the home is stopped: the system's 12/24-hour format may change meanwhile. */
    private var formatStale = false

    init {
        mainViewModel.presenter.addListener(this)
    }

    /** Debug "/swapaglance": time and date change places. */
    var isSwapped = false
        private set

    val is24Hour: Boolean
        get() = DateFormat.is24HourFormat(context)

    /**
     * 0 shows neither clock nor date, 1 the clock, 2 the date, 3 both.
     */
    val clockType: Int
        get() = (if (mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)) 1 else 0) or
                (if (mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)) 2 else 0)

    /** The current time, for example "9:41" or "9:41 AM". */
    val time: CharSequence
        get() = DateFormat.format(if (isSwapped) datePattern else timePattern, System.currentTimeMillis())

    /** The current date, for example "Tuesday, June 9". */
    val date: CharSequence
        get() = DateFormat.format(if (isSwapped) timePattern else datePattern, System.currentTimeMillis())

    /**
     * The system's 24-hour setting comes first. The AM/PM preference counts only in 12-hour mode,
     * where it chooses between "h:mm a" and "h:mm".
     */
    private fun makeTimePattern(): String = when {
        is24Hour -> "H:mm"
        mainViewModel.prefs.getBoolean("dralalio.launcher.key.SHOW_AM_PM", true) -> "h:mm a"
        else -> "h:mm"
    }

    /**
     * The skeleton asks for the full weekday, the full month and the day; the locale decides their
     * order and punctuation.
     */
    private fun makeDatePattern(): String = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd")

    /** Reads the clock preferences and the system format again and redraws the header. */
    fun update() {
        timePattern = makeTimePattern()
        datePattern = makeDatePattern()
        mainViewModel.screenManager.refreshClock()
    }

    override fun onTick(timestamp: Long) {
        // Only the time pattern is rebuilt, because only the time pattern depends on the
        // 12/24-hour setting.
        if (formatStale) {
            formatStale = false
            timePattern = makeTimePattern()
        }
        mainViewModel.screenManager.refreshClock()
    }

    override fun onStop() {
        // The patterns are not rebuilt here; the next tick rebuilds the time pattern.
        formatStale = true
    }

    /** Swaps the places of time and date in the header. */
    fun swap() {
        isSwapped = !isSwapped
        mainViewModel.screenManager.refreshClock()
    }
}
