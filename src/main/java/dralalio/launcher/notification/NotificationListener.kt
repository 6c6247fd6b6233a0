/*
 * Forwards the system's notification events to the NotificationManager of the running
 * application's view model. It reports the connection state on bind and unbind, and a per-app,
 * per-user notification count after every post or removal. Counts are always recomputed from the
 * full active list rather than adjusted by one.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.PackageUser

/**
 * The notification listener service (declared in the manifest): tells [NotificationManager] when
 * it is connected and how many notifications each app has.
 */
class NotificationListener : NotificationListenerService() {

    private val notificationManager: NotificationManager
        get() = (application as LauncherApplication).mainViewModel.notificationManager

    override fun onListenerConnected() {
        super.onListenerConnected()
        notificationManager.setListenerConnected(true)
        // On connect, every app with active notifications is reported once; e.g. three from one
        // package and user give setCount(that pair, 3), and apps with none are not reported.
        activeNotifications?.groupBy { PackageUser(it.packageName, it.user) }
            ?.forEach { (packageUser, list) -> notificationManager.setCount(packageUser, list.size) }
    }

    override fun onListenerDisconnected() {
        notificationManager.setListenerConnected(false)
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) = updateCount(sbn)

    override fun onNotificationRemoved(sbn: StatusBarNotification) = updateCount(sbn)

    private fun updateCount(sbn: StatusBarNotification) {
        val count = try {
            // Counting anew means that reposting an existing notification leaves the count
            // unchanged.
            activeNotifications?.count { it.packageName == sbn.packageName && it.user == sbn.user } ?: 0
        } catch (e: SecurityException) {
            // Not bound (any more): nothing is active for us.
            0
        }
        notificationManager.setCount(PackageUser(sbn.packageName, sbn.user), count)
    }

    companion object {
        fun componentName(context: Context) = ComponentName(context, NotificationListener::class.java)
    }
}
