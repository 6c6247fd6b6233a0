/*
 * Decides whether remote configuration forces an update, and sends the user to a download page.
 * isUpdateRequired compares the built-in version 149 with a configured minimum version and with a
 * comma-separated list of excluded versions, then keeps the answer in memory. openDownloadLink
 * first tries the store app through openInMarket. It falls back to the configured external link
 * only when that fails.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.view.View
import dralalio.launcher.core.MainViewModel
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import unnamed.CrashReporter

object UpdateHelper {

    const val EXTERNAL_DOWNLOAD_URL_KEY = "external_download_link"
    private const val MIN_UPDATE_TIME = 1579255850000L
    private const val MIN_VERSION_KEY = "min_version"
    private const val BLACKLIST_KEY = "blacklisted_versions"

    /**
     * Null until the first call to isUpdateRequired; later calls return this value even if the
     * remote config changes.
     */
    private var cachedUpdateRequired: Boolean? = null

    /**
     * Determines if an update to the latest version is required.
     * The result is cached after the first call.
     */
    fun isUpdateRequired(remoteConfig: FirebaseRemoteConfig): Boolean {
        return cachedUpdateRequired ?: run {
            val minVersion = remoteConfig.getLong(MIN_VERSION_KEY)
            (if (minVersion == 0L) {
                // With no minimum version configured, the answer depends only on whether the clock
                // has passed MIN_UPDATE_TIME.
                System.currentTimeMillis() > MIN_UPDATE_TIME
            } else {
                149L < minVersion || remoteConfig.getString(BLACKLIST_KEY).let { blacklist ->
                    blacklist.isNotEmpty() && try {
                        // For "140,149" the list parses to [140, 149] and the result is true; a
                        // non-numeric entry such as "abc" throws, is logged, and gives false.
                        blacklist.split(",").map { it.toInt() }.contains(149)
                    } catch (e: NumberFormatException) {
                        CrashReporter.log(e)
                        false
                    }
                }
            }.also { cachedUpdateRequired = it })
        }
    }

    @JvmStatic
    fun openDownloadLink(mainViewModel: MainViewModel, view: View?) {
        mainViewModel.context.run {
            // A failed start inside openInMarket still counts as handled, so the external link is
            // used only when no store activity was found.
            if (!openInMarket(view)) {
                mainViewModel.remoteConfig.getString(EXTERNAL_DOWNLOAD_URL_KEY).let {
                    KotlinUtil.createViewIntent(it).let {
                        it.applyDefaultFlags()
                        // Records where on screen the request came from, if a view was given.
                        view?.let { v -> it.sourceBounds = LauncherUtils.getViewBoundsOnScreen(v) }
                        try {
                            startActivity(it)
                        } catch (e: ActivityNotFoundException) {
                            CrashReporter.showActivityNotFound(this)
                        } catch (e: Exception) {
                            CrashReporter.showAndLog(this, e)
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    private fun Context.openInMarket(view: View?): Boolean {
        return MarketIntents.getMarketIntent(this, "dralalio.launcher").let {
            // Only the first activity from that package is started, and the method returns true
            // right after trying it.
            packageManager.queryIntentActivities(it, 0).forEach { info ->
                if (info.activityInfo.applicationInfo.packageName == "com.android.vending") {
                    val component = info.activityInfo.let {
                        ComponentName(it.applicationInfo.packageName, it.name)
                    }
                    it.applyDefaultFlags()
                    view?.let { v -> it.sourceBounds = LauncherUtils.getViewBoundsOnScreen(v) }
                    // The explicit component keeps the intent on that store app even when other
                    // apps can handle it.
                    it.component = component
                    try {
                        startActivity(it)
                    } catch (e: ActivityNotFoundException) {
                        CrashReporter.showActivityNotFound(this)
                    } catch (e: Exception) {
                        CrashReporter.showAndLog(this, e)
                    }
                    return true
                }
            }
            // Reached when no resolved activity belongs to the store package.
            return false
        }
    }
}
