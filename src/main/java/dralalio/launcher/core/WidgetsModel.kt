package dralalio.launcher.core

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import unnamed.CrashReporter

/**
 * Adds widgets: a new widget id is bound to its provider, with the user's permission when the app
 * may not bind widgets yet, and configured when the provider asks for it.
 */
class WidgetsModel(private val mainViewModel: MainViewModel) {
    val host: AppWidgetHost by lazy { AppWidgetHost(mainViewModel.context, HOST_ID) }
    private var pending: PendingWidget? = null

    private class PendingWidget(val id: Int, val provider: AppWidgetProviderInfo, val onAdded: (Int) -> Unit)

    /** Widgets drawn filled instead of in their default style ("/widgetfilled"). */
    val isFilled: Boolean
        get() = mainViewModel.prefs.getBoolean(KEY_FILLED, false)

    fun toggleFilled() = mainViewModel.prefs.edit().putBoolean(KEY_FILLED, !isFilled).apply()

    /**
     * Starts adding a widget of [provider]; the home screen continues it (action 28), and [onAdded]
     * gets the widget id once it is bound and configured.
     */
    fun addWidget(provider: AppWidgetProviderInfo, onAdded: (Int) -> Unit) {
        cancel()
        pending = PendingWidget(host.allocateAppWidgetId(), provider, onAdded)
        mainViewModel.searchState.postEvent(28)
    }

    fun requestPermission(activity: Activity) {
        val widget = pending ?: return
        val allowed = AppWidgetManager.getInstance(activity)
                .bindAppWidgetIdIfAllowed(widget.id, widget.provider.profile, widget.provider.provider, null)
        if (allowed) {
            configure(activity, widget)
        } else try {
            activity.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.id)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widget.provider.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, widget.provider.profile),
                    REQUEST_BIND)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(activity)
            cancel()
        }
    }

    /** Takes the results of the bind and configure requests; any other result is left alone. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val widget = pending
        when (requestCode) {
            REQUEST_BIND ->
                if (widget != null && resultCode == Activity.RESULT_OK) configure(activity, widget) else cancel()
            REQUEST_CONFIGURE ->
                if (widget != null && resultCode == Activity.RESULT_OK) finish(widget) else cancel()
            else -> return false
        }
        return true
    }

    private fun configure(activity: Activity, widget: PendingWidget) {
        if (widget.provider.configure == null) {
            finish(widget)
        } else try {
            host.startAppWidgetConfigureActivityForResult(activity, widget.id, 0, REQUEST_CONFIGURE, null)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(activity)
            cancel()
        }
    }

    private fun finish(widget: PendingWidget) {
        pending = null
        widget.onAdded(widget.id)
    }

    /** A widget that was not added gives its id back. */
    private fun cancel() {
        pending?.let { host.deleteAppWidgetId(it.id) }
        pending = null
    }

    companion object {
        const val HOST_ID = 1024
        const val REQUEST_BIND = 5412
        const val REQUEST_CONFIGURE = 5413
        private const val KEY_FILLED = "dralalio.launcher.key.WIDGET_FILLED"
    }
}
