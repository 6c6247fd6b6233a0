/*
 * Drives the widget add flow around one pending widget. addWidget allocates an id and posts event
 * 28, requestPermission binds it directly or asks the user, onActivityResult continues after the
 * bind and configure screens, and finish stores the widget. On each failure path cancel hands the
 * allocated id back to the host. Only one widget stays placed: storing a new one deletes every row
 * stored before it.
 */
package dralalio.launcher.core

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ActivityNotFoundException
import android.content.Intent
import dralalio.launcher.savesystem.sql.widget.WidgetEntity
import dralalio.launcher.util.KotlinUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CrashReporter
import unnamed.SearchHelper

/**
 * Adds widgets: a new widget id is bound to its provider, with the user's permission when the app
 * may not bind widgets yet, and configured when the provider asks for it. The added widget is stored
 * in place of the one placed before, and home shows it.
 */
class WidgetsModel(private val mainViewModel: MainViewModel) {
    /**
     * Created on first use with the fixed HOST_ID, so ids allocated in earlier runs belong to the
     * same host.
     */
    val host: AppWidgetHost by lazy { AppWidgetHost(mainViewModel.context, HOST_ID) }
    /**
     * The widget between addWidget and finish or cancel; null while no add is in progress.
     */
    private var pending: PendingWidget? = null
    private val searchHelper by lazy { SearchHelper(mainViewModel) }

    private class PendingWidget(val id: Int, val provider: AppWidgetProviderInfo)

    /** Widgets drawn filled instead of in their default style ("/widgetfilled"). */
    val isFilled: Boolean
        get() = mainViewModel.prefs.getBoolean(KEY_FILLED, false)

    fun toggleFilled() = mainViewModel.prefs.edit().putBoolean(KEY_FILLED, !isFilled).apply()

    /**
     * Starts adding a widget of [provider]; the home screen continues it (action 28), and once it is
     * bound and configured it is stored.
     */
    fun addWidget(provider: AppWidgetProviderInfo) {
        // An unfinished earlier add is dropped first and its id returned, so at most one id is
        // pending.
        cancel()
        pending = PendingWidget(host.allocateAppWidgetId(), provider)
        mainViewModel.searchState.postEvent(28)
    }

    fun requestPermission(activity: Activity) {
        val widget = pending ?: return
        // True when this app may already bind the provider; the bind is then done without any
        // dialog.
        val allowed = AppWidgetManager.getInstance(activity)
                .bindAppWidgetIdIfAllowed(widget.id, widget.provider.profile, widget.provider.provider, null)
        if (allowed) {
            configure(activity, widget)
        } else try {
            // Otherwise the system bind screen asks the user, and its result comes back through
            // onActivityResult with REQUEST_BIND.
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
            // The system starts the provider's configure activity for this id, and its result
            // comes back with REQUEST_CONFIGURE.
            host.startAppWidgetConfigureActivityForResult(activity, widget.id, 0, REQUEST_CONFIGURE, null)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(activity)
            cancel()
        }
    }

    /** Stores the added widget, then the items are loaded anew and home shows again. */
    private fun finish(widget: PendingWidget) {
        // pending is cleared before storing, so a cancel that arrives meanwhile does not delete
        // the id being stored.
        pending = null
        mainViewModel.launch {
            // Database work runs on the IO context; the feed is invalidated and home is shown back
            // on the main scope once storing is done.
            withContext(KotlinUtil.ioScope) { store(widget) }
            mainViewModel.feedManager.invalidate()
            mainViewModel.homeController.state = 1
        }
    }

    /** The widget's Widget row replaces the placed ones, whose ids go back to the host. */
    private fun store(widget: PendingWidget) {
        val widgetDao = mainViewModel.database.widgetDao()
        // Read before the insert, so the list holds only the earlier widgets and not the new one.
        val placed = widgetDao.all
        val provider = widget.provider
        val (label, normalizedLabel) = labelsOf(provider)
        widgetDao.insert(WidgetEntity(0, provider.provider.packageName, provider.provider.className,
                mainViewModel.userManager.getSerialNumber(provider.profile), System.currentTimeMillis(), widget.id,
                label, normalizedLabel, provider.minWidth, provider.minHeight, 0, 0))
        for (old in placed) {
            widgetDao.delete(old)
            // The removed row's widget id is deleted from the host as well, so the system stops
            // keeping it bound.
            host.deleteAppWidgetId(old.widgetId)
        }
        mainViewModel.itemInfoManager.loadItems(mainViewModel)
    }

    /** The provider's label (its class name when it has none), and that label as lists sort it. */
    fun labelsOf(provider: AppWidgetProviderInfo): Pair<String, String> {
        val label = provider.loadLabel(mainViewModel.context.packageManager) ?: provider.provider.className
        return label to searchHelper.normalize(label, false)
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
