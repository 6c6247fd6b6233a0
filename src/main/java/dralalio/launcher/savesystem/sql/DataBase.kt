/*
 * Declares the Room database that holds the launcher's tables and hands out one DAO per table
 * group. clearAllTables replaces Room's default with a delete of every row in each table named in
 * TABLES.
 */
package dralalio.launcher.savesystem.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import unnamed.AppDao
import unnamed.FeedDao
import unnamed.OcDao
import unnamed.PostDao
import unnamed.PurchaseDao
import unnamed.ShortcutDao
import unnamed.WidgetDao

/**
 * The launcher's Room database, "DataBase", version 45. DataBase_Impl (written as Room's compiler
 * would) creates, migrates and validates its tables.
 */
@Database(
        entities = [
            dralalio.launcher.savesystem.sql.app.AppEntity::class,
            dralalio.launcher.savesystem.sql.feed.FeedEntity::class,
            unnamed.OcEntity::class,
            dralalio.launcher.nougat_shortcut.ShortcutEntity::class,
            dralalio.launcher.savesystem.sql.widget.WidgetEntity::class,
            unnamed.PurchaseRecord::class,
            dralalio.launcher.savesystem.sql.stream.PostEntity::class
        ],
        version = 45,
        exportSchema = false
)
abstract class DataBase : RoomDatabase() {
    abstract fun appDao(): AppDao
    abstract fun feedDao(): FeedDao
    abstract fun ocDao(): OcDao
    abstract fun purchaseDao(): PurchaseDao
    abstract fun shortcutDao(): ShortcutDao
    abstract fun widgetDao(): WidgetDao
    abstract fun postDao(): PostDao

    /**
     * Empties every table in one transaction, as Room's generated code does; foreign keys are
     * checked only at commit, so VoteOption and Post may be deleted in any order.
     */
    override fun clearAllTables() {
        // Room's check that this blocking work does not run on the main thread.
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("PRAGMA defer_foreign_keys = TRUE")
            for (table in TABLES) db.execSQL("DELETE FROM `$table`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // The WAL checkpoint runs even after a failed transaction, copying the log into the
            // main database file before VACUUM.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // VACUUM fails inside a transaction, so it runs only when none is open on this
            // connection; it reclaims the space of the deleted rows.
            if (!db.inTransaction()) db.execSQL("VACUUM")
        }
    }

    companion object {
        private val TABLES = arrayOf("App", "Feed", "Oc", "Shortcut", "Widget", "Purchase", "Post", "VoteOption")
    }
}
