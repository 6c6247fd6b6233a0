package dralalio.launcher.savesystem.sql

import androidx.room.ColumnInfo

/**
 * Names one item: its id and its type (0 = app, 1 = widget, 2 = shortcut, 4 = a listed activity).
 * Embedded in the Feed and Oc rows as item_id and item_type.
 */
data class UsageRecord(
        @ColumnInfo(name = "item_id") val id: Int,
        @ColumnInfo(name = "item_type") val type: Int
)
