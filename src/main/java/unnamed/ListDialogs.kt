/*
 * Builds a ListView from strings and installs it as the view on the builder; showing the dialog
 * stays the caller's job. The resource overload only reads the string array in order and passes it
 * to the list overload.
 */
package unnamed

import android.content.DialogInterface
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.annotation.ArrayRes

/**
 * Lists in a [DialogBuilder] dialog. With an initial selection the rows are single-choice rows
 * with that row checked; without one (-1) they are plain rows. The list is the dialog's view, so
 * a message set on the builder shows above it.
 */
object ListDialogs {

    /**
     * A tap on a row calls [selection] with the row's index and text and closes the dialog. The
     * callers pass only waitForPositiveButton = false, which is this behaviour.
     */
    fun singleChoice(builder: DialogBuilder, items: List<String>, initialSelection: Int = -1,
                     @Suppress("UNUSED_PARAMETER") waitForPositiveButton: Boolean = false,
                     selection: (dialog: DialogInterface, index: Int, text: String) -> Unit) {
        val context = builder.context
        // Any negative value, not only -1, gives plain rows.
        val choice = initialSelection >= 0
        val listView = ListView(context)
        listView.adapter = ArrayAdapter(context,
                if (choice) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_1,
                items)
        if (choice) {
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            // A selection past the end still gives single-choice rows but checks none; the guard
            // keeps setItemChecked from being given a row that does not exist.
            if (initialSelection in items.indices) listView.setItemChecked(initialSelection, true)
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val dialog = builder.dialog ?: return@setOnItemClickListener
            // The position indexes items directly because the adapter shows them in order, one row
            // each.
            selection(dialog, position, items[position])
            dialog.dismiss()
        }
        builder.view(listView)
    }

    /**
     * This overload has no waitForPositiveButton, so selection is passed by name to skip past the
     * defaulted parameter.
     */
    fun singleChoice(builder: DialogBuilder, @ArrayRes itemsRes: Int, initialSelection: Int = -1,
                     selection: (dialog: DialogInterface, index: Int, text: String) -> Unit) =
            singleChoice(builder, builder.context.resources.getStringArray(itemsRes).toList(),
                    initialSelection, selection = selection)
}
