/*
 * Builds the intents that send the user out of the launcher: a text share through the system
 * chooser, a prefilled feedback mail, and web links read from string resources. shareApp and
 * shareText end in startChooser, which wraps the intent in a chooser and turns a missing handler
 * into a message for the user. Mail goes to KotlinUtil.sendMail and links go to
 * LauncherUtils.openUrl.
 */
package dralalio.launcher.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import dralalio.launcher.R
import unnamed.CrashReporter

/** Intents that leave the launcher: sharing, mail and links. */
object IntentUtils {

    fun shareText(context: Context, text: String, subject: String? = null, chooserTitle: String? = null) {
        // A plain-text ACTION_SEND, so any app that accepts text can be picked in the chooser.
        startChooser(context, Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, subject), chooserTitle)
    }

    /** Shares a text that recommends the launcher, with its store page. */
    fun shareApp(context: Context) {
        val appName = context.getString(R.string.app_name_untranslated)
        // The store link is formatted with this app's own package name, so the shared text points
        // to this package's page.
        val text = context.getString(R.string.settings_share_app_text, appName,
                context.getString(R.string.settings_store_page_link, context.packageName))
        shareText(context, text, chooserTitle = context.getString(R.string.pref_share_v2, appName))
    }

    /** A new mail to the feedback address, through the mail app chooser. */
    fun openFeedbackMail(context: Context) {
        // ACTION_SENDTO with a mailto: URI offers the intent only to apps that handle mail. The
        // subject names the app by its untranslated name.
        val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.settings_feedback_mail_address)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_feedback_mail_subject,
                        context.getString(R.string.app_name_untranslated)))
        KotlinUtil.sendMail(context, mailIntent)
    }

    fun openLink(context: Context, @StringRes linkRes: Int) {
        LauncherUtils.openUrl(context, context.getString(linkRes), null, null)
    }

    fun openTelegram(context: Context) {
        openLink(context, R.string.settings_chat_group_link)
    }

    fun showChangelog(context: Context) {
        openLink(context, R.string.settings_changelog_link)
    }

    private fun startChooser(context: Context, intent: Intent, title: String?) {
        try {
            // The context may be the application context, which needs a new task.
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught; any other failure of startActivity reaches
            // the caller.
            CrashReporter.showActivityNotFound(context)
        }
    }
}
