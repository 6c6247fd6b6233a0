/*
 * Two Robolectric shadows supply widget behavior the widget tests need: a per-profile bind that
 * forwards to the plain bind, sequential widget ids, a configure activity started for a result,
 * and a record of deleted ids. Tests read AppWidgetHostShadow.deleted to see which ids were given
 * back.
 */
package dralalio.launcher

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetHost
import org.robolectric.shadows.ShadowAppWidgetManager

/** Robolectric's AppWidgetManager shadow, with the bind for a profile that it leaves to the missing system service. */
@Implements(AppWidgetManager::class)
class AppWidgetManagerShadow : ShadowAppWidgetManager() {
    @Implementation
    fun bindAppWidgetIdIfAllowed(appWidgetId: Int, user: UserHandle, provider: ComponentName, options: Bundle?) =
            bindAppWidgetIdIfAllowed(appWidgetId, provider, options)
}

/**
 * Robolectric's AppWidgetHost shadow, with what it leaves to the missing system service: each
 * allocation gives a new id, the configure activity starts for a result, and the ids given back
 * are recorded.
 */
@Implements(AppWidgetHost::class)
class AppWidgetHostShadow : ShadowAppWidgetHost() {
    @Implementation
    override fun allocateAppWidgetId() = ++lastId

    @Implementation
    fun startAppWidgetConfigureActivityForResult(activity: Activity, appWidgetId: Int, intentFlags: Int, requestCode: Int, options: Bundle?) {
        // Starts the provider's configure component with the widget id as an extra, under the
        // caller's request code, so a test can answer it through the activity's shadow.
        val info = AppWidgetManager.getInstance(activity).getAppWidgetInfo(appWidgetId)
        activity.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), requestCode)
    }

    @Implementation
    fun deleteAppWidgetId(appWidgetId: Int) {
        // The id is only recorded.
        deleted.add(appWidgetId)
    }

    companion object {
        /**
         * Static, so tests can inspect it after the host instance is gone. WidgetsTest clears it
         * before each test.
         */
        val deleted = ArrayList<Int>()
        private var lastId = 0
    }
}
