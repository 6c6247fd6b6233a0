/*
 * Holds the notification-dot state that the listener feeds and the home screen reads: the granted
 * flag lives in preferences, while the connection state and the counts live only in memory.
 * NotificationListener calls setListenerConnected and setCount, and each change asks the current
 * screen to re-wrap the rows of the affected apps. Those rows then call wrapNotification to get an
 * item carrying the count. The dots preference is cached until refresh clears it, and every state
 * change is appended to a timestamped log.
 */
package dralalio.launcher.notification

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.PackageUser
import java.text.DateFormat
import java.util.Date
import unnamed.CrashReporter
import unnamed.HeaderItem
import unnamed.ItemInfo
import unnamed.WrappedNotificationItem

/**
 * Notification access and dots: whether access is supported and granted (the flag the access
 * dialogs set), whether badges are on, whether [NotificationListener] is connected, the apps with
 * notifications it reports, and a log for the notification log dialog.
 */
class NotificationManager(private val mainViewModel: MainViewModel) {
    private val log = StringBuilder()
    private var listenerConnected = false
    private var dotsEnabled: Boolean? = null

    /** Notification counts per app, as the listener reports them. */
    private val counts = HashMap<PackageUser, Int>()

    private val context: Context
        get() = mainViewModel.context

    /** Low-RAM devices have no notification listener access. */
    fun isAccessSupported(): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)?.isLowRamDevice != true

    fun isAccessGranted(): Boolean = mainViewModel.prefs.getBoolean(ACCESS_KEY, false)

    fun setAccessGranted(granted: Boolean) {
        mainViewModel.prefs.edit().putBoolean(ACCESS_KEY, granted).apply()
        log("access marked " + if (granted) "granted" else "revoked")
    }

    /** Access is granted and the system shows notification dots. */
    fun isBadgeAccessGranted(): Boolean =
        isAccessGranted() && Settings.Secure.getInt(context.contentResolver, BADGING_SETTING, 1) == 1

    /** The listener can be bound once access is granted. */
    fun isListenerSupported(): Boolean = isAccessSupported() && isAccessGranted()

    fun isListenerConnected(): Boolean = listenerConnected

    /** The log for the notification log dialog; null while nothing was logged. */
    fun logBuilder(): StringBuilder? = log.takeIf { it.isNotEmpty() }

    /**
     * Gives [item] its notification dot: the count of its app's notifications while dots are on.
     * An item whose count is unchanged is returned as it is.
     */
    fun wrapNotification(item: WrappedNotificationItem): HeaderItem {
        // With dots off the count is forced to 0; an app missing from counts also gives 0, since
        // counts holds only positive values.
        val count = if (areDotsEnabled()) counts[item.itemInfo.packageUser] ?: 0 else 0
        // E.g. a row already showing 3 for an app still at 3 is kept, so the screen sees no
        // change; a new count of 5 makes a fresh DotItem with the same rank, item and scroll
        // section.
        if (count == item.notificationCount) return item
        return DotItem(mainViewModel, item.rank, item.itemInfo, count).also { wrapped ->
            item.scrollSection?.let { wrapped.setSection(it) }
        }
    }

    /** An item row whose dot shows [notificationCount] notifications. */
    private class DotItem(mainViewModel: MainViewModel, rank: Int, itemInfo: ItemInfo, override val notificationCount: Int) :
        WrappedNotificationItem(mainViewModel, rank, itemInfo)

    /** Re-reads the dots preference and the access state, e.g. after a settings change. */
    fun refresh() {
        /**
         * Clearing the cache makes areDotsEnabled read the preference again, which already happens
         * on the log line.
         */
        dotsEnabled = null
        log("refreshed: dots ${areDotsEnabled()}, access ${isAccessGranted()}, badges ${isBadgeAccessGranted()}")
        /**
         * Every app that currently has a count is re-wrapped, so its dots appear or vanish when
         * the preference changes.
         */
        updateShownScreen(counts.keys.toList())
    }

    /** The shown screen re-wraps the rows of these apps. */
    private fun updateShownScreen(packageUsers: List<PackageUser>) {
        // An empty list, or no current screen, leaves the screen untouched.
        if (packageUsers.isNotEmpty()) mainViewModel.screenManager.currentScreen?.updateNotifications(packageUsers)
    }

    /**
     * DOTS_KEY (default true) is read only while the cache is null, and the value is kept until
     * refresh clears it.
     */
    private fun areDotsEnabled(): Boolean = dotsEnabled
        ?: mainViewModel.prefs.getBoolean(DOTS_KEY, true).also { dotsEnabled = it }

    internal fun setListenerConnected(connected: Boolean) {
        listenerConnected = connected
        log("listener " + if (connected) "connected" else "disconnected")
        if (!connected) {
            // The keys are copied before clearing so that the apps that lost their counts can
            // still be re-wrapped without dots.
            val cleared = counts.keys.toList()
            counts.clear()
            updateShownScreen(cleared)
        }
    }

    internal fun setCount(packageUser: PackageUser, count: Int) {
        // A count of 0 removes the entry, so counts never holds zero values.
        if (count > 0) counts[packageUser] = count else counts.remove(packageUser)
        log("${packageUser.packageName}: $count")
        updateShownScreen(listOf(packageUser))
    }

    private fun log(message: String) {
        // Each entry is the current time in the default locale's time format, a space, the message
        // and a newline.
        log.append(DateFormat.getTimeInstance().format(Date())).append(' ').append(message).append('\n')
    }

    companion object {
        private const val ACCESS_KEY = "dralalio.launcher.key.NOTIFICATION_ACCESS_GRANTED"
        private const val DOTS_KEY = "dralalio.launcher.key.NOTIFICATION_DOTS"
        private const val BADGING_SETTING = "notification_badging"

        /** Opens the system's notification access (listener) settings. */
        @JvmStatic
        fun openSettings(activity: Activity) =
            open(activity, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

        /** Opens this app's notification settings, where its dots are turned on. */
        @JvmStatic
        fun openBadgingSettings(activity: Activity) = open(activity,
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))

        private fun open(activity: Activity, intent: Intent) {
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no activity handles the intent, the activity is handed to
                // CrashReporter.showFallback instead of letting the exception propagate.
                CrashReporter.showFallback(activity)
            }
        }
    }
}
