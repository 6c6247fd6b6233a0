/*
 * Wraps AlertDialog.Builder with chainable setters that each return this builder; show then
 * creates and shows the dialog and keeps it in dialog.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Collects the parts of an alert dialog (title, message, icon, buttons, a list view from
 * [ListDialogs]) and shows it. [dialog] is the shown dialog, null before [show].
 */
class DialogBuilder(val context: Context) {
    private val builder = AlertDialog.Builder(context)

    var dialog: AlertDialog? = null
        private set

    fun title(@StringRes titleRes: Int) = apply { builder.setTitle(titleRes) }

    fun title(title: CharSequence) = apply { builder.setTitle(title) }

    fun message(@StringRes messageRes: Int) = apply { builder.setMessage(messageRes) }

    fun message(message: CharSequence) = apply { builder.setMessage(message) }

    fun icon(@DrawableRes iconRes: Int) = apply { builder.setIcon(iconRes) }

    fun view(view: View) = apply { builder.setView(view) }

    /** Every button closes the dialog after its action has run. */
    fun positive(@StringRes textRes: Int, onClick: () -> Unit = {}) = apply {
        // The dialog and button arguments are dropped, because the action takes none.
        builder.setPositiveButton(textRes) { _, _ -> onClick() }
    }

    fun negative(@StringRes textRes: Int, onClick: () -> Unit = {}) = apply {
        builder.setNegativeButton(textRes) { _, _ -> onClick() }
    }

    fun neutral(@StringRes textRes: Int, onClick: () -> Unit = {}) = apply {
        builder.setNeutralButton(textRes) { _, _ -> onClick() }
    }

    fun cancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

    /**
     * AlertDialog.Builder.show builds a new dialog on every call, so calling show twice gives two
     * dialogs and dialog keeps the last one.
     */
    fun show(): AlertDialog = builder.show().also { dialog = it }
}
