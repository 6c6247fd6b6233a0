/*
 * Builds and shows the launcher's dialogs. Each function creates a fresh DialogBuilder on the
 * given activity, sets its title, message and buttons, and calls show() last. The button lambdas
 * carry the effects: they switch event logging, open system settings or store pages, change icon
 * packs through mainViewModel.iconPackManager, write preferences or log analytics events.
 * Cancelling the missing-access, dots or broken-notification dialogs leads to
 * showNotificationAccessCancellationDialog, which appears only while the access flag is set. All
 * state lives in the passed notificationManager and mainViewModel; this object keeps none.
 */
package dralalio.launcher.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.WebViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CrashReporter
import unnamed.DialogBuilder
import unnamed.EventLogger
import unnamed.FavoritesScreen
import unnamed.IconPackEntry
import unnamed.IconPackSource
import unnamed.ItemInfo
import unnamed.ListDialogs
import unnamed.ScreenNavigator

object DialogUtil {

    fun showAnalyticsDialog(eventLogger : EventLogger, activity : Activity, enabled : Boolean) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.pref_analytics)
        dialog.message(activity.getString(R.string.dialog_analytics_concatenation,
                activity.getString(R.string.dialog_analytics_beta_info),
                activity.getString(R.string.dialog_analytics_text)))
        // The enabled flag only picks the button labels. Positive always turns logging on and
        // negative always turns it off, whatever the current state.
        dialog.positive(if (enabled) R.string.dialog_analytics_enabled_positive else R.string.dialog_analytics_disabled_positive,
                { eventLogger.setEnabled(true) })
        dialog.negative(if (enabled) R.string.dialog_analytics_enabled_negative else R.string.dialog_analytics_disabled_negative,
                { eventLogger.setEnabled(false) })
        dialog.show()
    }

    @JvmStatic
    fun showMissingNotificationAccessDialog(notificationManager: NotificationManager, mainViewModel : MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.title_missing_notification_access)
        dialog.icon(R.mipmap.ic_launcher)
        dialog.message(activity.getString(R.string.notification_access_text,
                activity.getString(R.string.notification_access_explanation, activity.getText(R.string.app_name_untranslated)),
                activity.getString(R.string.notification_access_note)))
        dialog.positive(R.string.title_change_settings, {
            // The access flag is set before settings open, so a later
            // showNotificationAccessCancellationDialog call finds isAccessGranted() true and shows
            // its prompt.
            notificationManager.setAccessGranted(true)
            NotificationManager.openSettings(activity)
            mainViewModel.analytics.setNotificationAccessEnabled(true)
        })
        // Cancelling routes to the cancellation dialog, which shows nothing unless the access flag
        // was already set earlier.
        dialog.negative(android.R.string.cancel, {
            showNotificationAccessCancellationDialog(notificationManager, mainViewModel, activity)
        })
        dialog.show()
    }

    fun showNoFavoritesDialog(mainViewModel: MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.dialog_no_favorites_title)
        dialog.message(R.string.add_to_favorites_explanation)
        dialog.positive(R.string.dialog_no_favorites_positive)
        // The editor opens only when the current screen is a FavoritesScreen; on any other screen
        // the safe cast yields null and the button does nothing further.
        dialog.negative(R.string.dialog_no_favorites_negative, {
            (mainViewModel.screenNavigator.currentScreen as? FavoritesScreen)?.openEditor()
        })
        dialog.show()
    }

    @JvmStatic
    fun showNotificationDotsDialog(notificationManager: NotificationManager, mainViewModel: MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.notification_dots_enable_title_short)
        dialog.message(R.string.notification_dots_enable_text)
        dialog.positive(R.string.title_change_settings, {
            NotificationManager.openBadgingSettings(activity)
            mainViewModel.analytics.logEvent("notif_badging_dialog_positive")
        })
        // Same cancellation path as the missing-access dialog, so declining badging can also lead
        // to turning notification access off.
        dialog.negative(android.R.string.cancel, {
            showNotificationAccessCancellationDialog(notificationManager, mainViewModel, activity)
        })
        dialog.show()
    }

    fun showNoIconPackDialog(mainViewModel : MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.pref_icon_pack)
        dialog.message(R.string.dialog_no_icon_pack_text)
        dialog.positive(R.string.dialog_no_icon_pack_positive, {
            // The localized "icon pack" title doubles as the store search query.
            val iconPackName = mainViewModel.context.getString(R.string.pref_icon_pack)
            try {
                // Tries the store app through the market: scheme first. ActivityNotFoundException
                // means nothing handles that scheme.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=$iconPackName&c=apps")))
            } catch (e: ActivityNotFoundException) {
                try {
                    // Second attempt uses the web search URL; if no browser handles it either,
                    // CrashReporter.showFallback is called instead.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=$iconPackName&c=apps")))
                } catch (e: ActivityNotFoundException) {
                    CrashReporter.showFallback(mainViewModel.context)
                }
            }
        })
        dialog.negative(android.R.string.cancel)
        dialog.show()
    }

    /// Show warning that notifications are broken
    /// Offer to let the user toggle notification access and restart the app
    @JvmStatic
    fun showNotificationsBrokenDialog(notificationManager : NotificationManager, mainViewModel: MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.dialog_notifications_broken_title)
        dialog.message(R.string.dialog_notifications_broken_text)
        // With waitForPositiveButton = false the callback fires as soon as an entry is tapped. The
        // lambda's dialog parameter shadows the outer builder.
        ListDialogs.singleChoice(dialog, listOf(
                activity.getString(R.string.dialog_notifications_broken_button_toggle_access),
                activity.getString(R.string.pref_restart_launcher)
        ), waitForPositiveButton = false) { dialog, index, _ ->
            if (index == 0) {
                // Index 0 opens the missing-access dialog and then dismisses this list. Any other
                // index restarts the app without dismissing first.
                showMissingNotificationAccessDialog(notificationManager, mainViewModel, activity)
                dialog.dismiss()
            } else {
                KotlinUtil.restartApp(activity)
            }
        }
        dialog.negative(android.R.string.cancel, {
            showNotificationAccessCancellationDialog(notificationManager, mainViewModel, activity)
        })
        dialog.show()
    }

    @JvmStatic
    fun showNotificationLogDialog(mainViewModel: MainViewModel, activity: Activity) {
        // A null builder yields a null log, and then only the fallback runs and no dialog is
        // built.
        val notificationLog = mainViewModel.notificationManager.logBuilder()?.toString()
        if (notificationLog == null) {
            CrashReporter.showFallback(mainViewModel.context)
            return
        }
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.dialog_notif_log_title)
        dialog.message(notificationLog)
        dialog.positive(R.string.dialog_notif_log_button_positive, {
            // Shares exactly the text shown in the message.
            IntentUtils.shareText(activity, notificationLog)
        })
        dialog.negative(android.R.string.cancel)
        dialog.show()
    }

    fun showTooManyFavoritesDialog(mainViewModel : MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        // Passed twice: first as the count that picks the plural form, then as the format argument
        // shown in the text.
        val recommendedLimit = 8
        dialog.title(R.string.dialog_too_many_favorites_title)
        dialog.message(activity.resources.getQuantityString(R.plurals.add_favorites_recommendation_count,
                recommendedLimit, recommendedLimit))
        dialog.positive(R.string.dialog_too_many_favorites_positive)
        dialog.negative(R.string.dialog_too_many_favorites_negative, {
            (mainViewModel.screenNavigator.currentScreen as? FavoritesScreen)?.openEditor()
        })
        dialog.show()
    }

    /// Dumps a list of apps and their usage
    @JvmStatic
    fun showUsageDump(mainViewModel: MainViewModel, activity: Activity) {
        // The dialog is built on the main dispatcher, while the database read and string building
        // run on Dispatchers.Default inside withContext.
        GlobalScope.launch(Dispatchers.Main) {
            val output = withContext(Dispatchers.Default) {
                val savedApps = mainViewModel.database.appDao().all
                // Apps with usage 0 are dropped here. They are still counted as "rarely" through
                // savedApps.size minus this list's size.
                val nonZeroUsageApps = savedApps
                        .filter { it.usage != 0 }
                        .sortedByDescending { it.usage }
                val usageThreshold = mainViewModel.screenNavigator.homeSettings().usageStats.threshold
                // The test is strictly greater than the threshold. With usages 12, 5, 0, 3 and
                // threshold 4: often = 2, occasionally = 1 and rarely = 1, and the list reads 12,
                // 5, 3.
                val usageAboveThreshold = nonZeroUsageApps.count { it.usage > usageThreshold }
                // Each app becomes "label (usage)", one per line, under the summary prefix.
                nonZeroUsageApps.joinToString(
                        prefix = "Number of ... used apps: " +
                                "\noften: $usageAboveThreshold " +
                                "\noccasionally: ${nonZeroUsageApps.size - usageAboveThreshold}" +
                                "\nrarely: ${savedApps.size - nonZeroUsageApps.size}" +
                                "\n\nAt least occasionally used " +
                                "(usage > $usageThreshold means often used):\n",
                        separator = "\n",
                        transform = { "${it.label} (${it.usage})" })
            }
            val dialogTitle = activity.getString(R.string.dialog_debug_dump_usage)
            val dialog = DialogBuilder(activity)
            dialog.title(dialogTitle)
            dialog.message(output)
            dialog.positive(R.string.dialog_debug_button_share, {
                // The title string is passed as both extra arguments to shareText, alongside the
                // dump text.
                IntentUtils.shareText(activity, output, dialogTitle, dialogTitle)
            })
            dialog.negative(android.R.string.cancel)
            dialog.show()
        }

    }

    fun showNotificationAccessCancellationDialog(notificationManager: NotificationManager, mainViewModel : MainViewModel, activity: Activity) {
        // Without the access flag the function returns without showing anything, so callers can
        // invoke it unconditionally.
        if (notificationManager.isAccessGranted()) {
            val dialog = DialogBuilder(activity)
            dialog.title(R.string.notification_access_cancellation_title)
            dialog.message(R.string.notification_access_cancellation_text)
            // The positive button leaves the access flag alone and only resets analytics.
            dialog.positive(R.string.notification_access_cancellation_negative, {
                mainViewModel.analytics.reset()
            })
            dialog.negative(R.string.notification_access_cancellation_positive, {
                // The negative button clears the flag, refreshes hsi types 1, 2 and 3 on the home
                // settings' hsiManager, and records access as disabled in analytics.
                notificationManager.setAccessGranted(false)
                val hsiManager = mainViewModel.screenNavigator.homeSettings().hsiManager
                hsiManager.refreshHsiType(1)
                hsiManager.refreshHsiType(2)
                hsiManager.refreshHsiType(3)
                mainViewModel.analytics.setNotificationAccessEnabled(false)
            })
            dialog.show()
        }
    }

    fun showMailFeedbackDialog(mainViewModel: MainViewModel, activity : Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.pref_mail)
        dialog.message(R.string.dialog_mail_text)
        dialog.positive(R.string.dialog_mail_positive, {
            // The mail intent is started from the builder's own context rather than from the
            // activity parameter.
            IntentUtils.openFeedbackMail(dialog.context)
            mainViewModel.analytics.logEvent("pref_feedback")
        })
        dialog.negative(android.R.string.cancel)
        dialog.show()
    }

    /** Show dialog explaining long press interaction */
    @JvmStatic
    fun showLongPressTutorialDialog(mainViewModel : MainViewModel, activity: Activity) {
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.tutorial_dialog_long_press_title)
        dialog.message(R.string.tutorial_dialog_long_press_text)
        dialog.positive(R.string.tutorial_dialog_long_press_positive)
        dialog.show()
    }

    /// The dialog offering the user a choice of icon packs
    fun showIconPackPicker(mainViewModel : MainViewModel, activity: Activity, availableIconPacks : List<IconPackEntry>, currentIconPackPackageName : String?) {
        // labels[0] is the "none" entry, so the label for regEntries[k] sits at labels[k + 1].
        val labels = ArrayList<String>()
        var index: Int = 0

        val regIds: MutableList<String> = ArrayList()
        val regEntries: MutableList<IconPackEntry> = ArrayList()
        labels.add(mainViewModel.context.getString(R.string.icon_pack_none))

        // Duplicate package names are skipped and the first entry wins. For packs A, B, A, C with
        // current C: regIds = A, B, C; labels = none, A, B, C; index = 3.
        for (i in availableIconPacks.iterator()) {
            val id = i.packageName
            if (!regIds.contains(id)) {
                regIds.add(id)
                regEntries.add(i)
                labels.add(i.label)
                if (currentIconPackPackageName == id) {
                    // Set after the add, so regIds.size is already the label position of this
                    // entry. A missing or null current pack leaves the selection on "none" (0).
                    index = regIds.size
                }
            }
        }

        val dialog = DialogBuilder(activity)
        dialog.title(R.string.pref_icon_pack)
        ListDialogs.singleChoice(dialog, labels, initialSelection = index) { _, which, _ ->
            val pkg = if (which == 0) null else regEntries[which - 1].packageName
            val label = if (which == 0) null else labels[which]
            mainViewModel.iconPackManager.setIconPack(pkg, label)
            // Constructed only for its side effects
            ScreenNavigator(mainViewModel, ScreenNavigator.REFRESH_ICONS)
        }
        dialog.show()
    }

    /** Shows a dialog to edit/reset an icon */
    fun showEditIconDialog(mainViewModel : MainViewModel, activity : Activity, availableIconPacks : List<IconPackEntry>, currentIconPackPackageName: String?, itemInfo : ItemInfo) {
        val labels: MutableList<String> = ArrayList<String>()
        // Kept parallel to labels. A null entry marks the reset option rather than a pack.
        val regIds: MutableList<String?> = ArrayList<String?>()

        for (i in availableIconPacks.iterator()) {
            val id = i.packageName
            if (!regIds.contains(id)) {
                // The current pack is moved to the front and the rest keep their order. For packs
                // A, B, C with current B: B, A, C.
                if (currentIconPackPackageName != null && currentIconPackPackageName == id) {
                    regIds.add(0, id)
                    labels.add(0, i.label)
                } else {
                    regIds.add(id)
                    labels.add(i.label)
                }
            }
        }
        // Only items with a custom icon get the reset entry, which is inserted before everything
        // else. The example then becomes reset, B, A, C with regIds null, B, A, C.
        if (itemInfo.hasCustomIcon()) {
            labels.add(0, mainViewModel.context.getString(R.string.edit_reset_icon))
            regIds.add(0, null)
        }
        val dialog = DialogBuilder(activity)
        dialog.title(R.string.app_options_edit_icon)
        ListDialogs.singleChoice(dialog, labels) { _, which, _ ->
            val pkg = regIds[which]
            if (pkg != null) {
                // The event name records whether the chosen pack is the one already in use.
                mainViewModel.analytics.logEvent(if (pkg == currentIconPackPackageName) "custom_icon_default_pack" else "custom_icon_different_pack")
                mainViewModel.iconPackManager.applyIconPack(itemInfo, IconPackSource(mainViewModel.context, pkg))
            } else {
                mainViewModel.iconPackManager.resetIcon(itemInfo)
                mainViewModel.analytics.logEvent("reset_custom_icon")
            }
            // Both branches end by setting the loading flag to false.
            mainViewModel.loading.set(false)
        }
        dialog.show()
    }

    @JvmStatic
    fun showWidgetsChangelogDialog(mainViewModel: MainViewModel, homeActivity: HomeActivity) {
        val dialog = DialogBuilder(homeActivity)
        dialog.title(R.string.changelog_widgets_title)
        // The message appends a settings path built from the title, category and option names,
        // joined by " > ".
        dialog.message(homeActivity.getString(R.string.changelog_widgets_text) + "\n\n"
                + homeActivity.getString(R.string.pref_title) + " > "
                + homeActivity.getString(R.string.pref_category_features) + " > "
                + homeActivity.getString(R.string.pref_favorites_widget))
        dialog.positive(R.string.changelog_button_open_settings, {
            homeActivity.openSettings()
            // The same preference write and hsi refresh run for both buttons, so either choice
            // stores the changelog version code.
            mainViewModel.prefs.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 149).apply()
            mainViewModel.screenNavigator.homeSettings().hsiManager.refreshHsiType(9)
        })
        dialog.negative(android.R.string.cancel, {
            mainViewModel.prefs.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 149).apply()
            mainViewModel.screenNavigator.homeSettings().hsiManager.refreshHsiType(9)
        })
        // Set so the dialog is left through its buttons and one of these two lambdas runs.
        dialog.cancelable(false)
        dialog.show()
    }

    /** Shows what the launcher is, with its version. */
    @JvmStatic
    fun showInfoDialog(mainViewModel: MainViewModel, homeActivity: HomeActivity) {
        val appName = homeActivity.getString(R.string.app_name_untranslated)
        // A null versionName is shown as an empty string.
        val versionName = homeActivity.packageManager.getPackageInfo(homeActivity.packageName, 0).versionName ?: ""
        val dialog = DialogBuilder(homeActivity)
        dialog.title(appName)
        dialog.icon(R.mipmap.ic_launcher)
        dialog.message(homeActivity.getString(R.string.settings_dialog_info_text, appName) + "\n\n"
                + homeActivity.getString(R.string.pref_app_info_summary, versionName))
        dialog.positive(android.R.string.ok)
        dialog.show()
        // The event is logged right after show() is called, whether or not the user reads the
        // dialog.
        mainViewModel.analytics.logEvent("dialog_info")
    }

    /** Shows a few tips; "more tips" opens the tips page. */
    @JvmStatic
    fun showTipsDialog(mainViewModel: MainViewModel, homeActivity: HomeActivity) {
        val dialog = DialogBuilder(homeActivity)
        dialog.title(R.string.pref_tips)
        dialog.message(R.string.settings_dialog_tips_text)
        dialog.positive(android.R.string.ok)
        dialog.neutral(R.string.settings_dialog_tips_more, {
            // The neutral button opens WebViewActivity with the web view type passed as an int
            // extra; OK only closes.
            homeActivity.startActivity(Intent(homeActivity, WebViewActivity::class.java)
                    .putExtra("dralalio.launcher.INTENT_EXTRA_WEB_VIEW_TYPE", 4))
        })
        dialog.show()
        // Logged when the dialog is shown, whatever button is pressed later.
        mainViewModel.analytics.logEvent("dialog_tips")
    }
}
