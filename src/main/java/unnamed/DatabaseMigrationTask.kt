/*
 * Builds the Room database on an AsyncTask worker thread for the MainViewModel passed to execute.
 * It registers a chain of hand-written SQL steps that take a stored schema from version 40 up to
 * 45, one version at a time. SqlMigration turns each inline lambda into a Room Migration, and Room
 * applies the steps that lie between the stored version and the current one when it opens the
 * file. The order of calls is fixed: the view model's database field is assigned first, then
 * loadItems runs, and only after doInBackground returns does onPostExecute tell startupManager on
 * the main thread that the database is ready.
 */
package unnamed

import android.os.AsyncTask
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.DataBase

class DatabaseMigrationTask : AsyncTask<MainViewModel, Void, MainViewModel>() {
    /**
     * Adapts a lambda to Room's Migration so each version step can be written inline; start and
     * end go straight to Migration, and block receives the database Room hands to migrate.
     */
    class SqlMigration(
            start: Int,
            end: Int,
            private val block: (SupportSQLiteDatabase) -> Unit
    ) : Migration(start, end) {
        override fun migrate(database: SupportSQLiteDatabase) {
            block(database)
        }
    }

    /**
     * Only params[0] is used, so calling execute with no argument makes this throw. The same view
     * model is changed in place and returned, which is how onPostExecute receives it.
     */
    override fun doInBackground(vararg params: MainViewModel): MainViewModel? {
        params[0].apply {
            // No destructive fallback is set, so if the stored version has no path through these
            // steps, Room fails on open instead of wiping the data.
            database = Room.databaseBuilder(context, DataBase::class.java, "DataBase")
                    .addMigrations(
                            SqlMigration(40, 41) {
                                // DROP INDEX here has no IF EXISTS, so this step fails if the
                                // index is already gone.
                                it.execSQL("DROP INDEX index_NShortcutEntity_shortcut_id")
                            },
                            SqlMigration(41, 42) {
                                // SQLite will not add a NOT NULL column without a default, and the
                                // DEFAULT gives every existing row rank 0.
                                it.execSQL("ALTER TABLE AppEntity ADD COLUMN rank INTEGER NOT NULL DEFAULT 0")
                            },
                            SqlMigration(42, 43) {
                                // The serial number is read once and written as a literal into
                                // each DEFAULT below, so every row present at migration time gets
                                // that same user value.
                                val user = userManager.getSerialNumber()
                                it.execSQL("ALTER TABLE ShortcutEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $user")
                                it.execSQL("ALTER TABLE WidgetEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $user")
                                it.execSQL("ALTER TABLE AppEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $user")
                                it.execSQL("ALTER TABLE NSCEntity ADD COLUMN user INTEGER NOT NULL DEFAULT $user")
                                // The unique index on (package_name, class_name) is replaced by
                                // one that adds user, so the same pair may appear once for each
                                // user.
                                it.execSQL("DROP INDEX index_AppEntity_package_name_class_name")
                                it.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name_user ON `AppEntity` (package_name, class_name, user)")
                            },
                            SqlMigration(43, 44) {
                                // The composite key (id, type, item_index) lets the same id repeat
                                // as long as type or item_index differs.
                                it.execSQL("CREATE TABLE IF NOT EXISTS Feed ( 'id' INTEGER NOT NULL, 'type' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL," +
                                        "'item_index' INTEGER NOT NULL, PRIMARY KEY('id','type','item_index'))")
                                // App and Widget take AUTOINCREMENT as DataBase_Impl creates them, so that
                                // a migrated database never reuses a deleted row's id either.
                                it.execSQL("CREATE TABLE IF NOT EXISTS App ( 'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL, 'user' INTEGER NOT NULL," +
                                        " 'flags' INTEGER NOT NULL, 'icon' BLOB NOT NULL, 'icon_color' INTEGER NOT NULL, 'version_code' 'INTEGER' NOT NULL," +
                                        " 'install_date' INTEGER NOT NULL, 'added_to_db_date' INTEGER NOT NULL, 'last_updated_date' INTEGER NOT NULL," +
                                        " 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL, 'categories' INTEGER NOT NULL, 'store_cat' INTEGER NOT NULL," +
                                        " 'usage' INTEGER NOT NULL, 'rank' INTEGER NOT NULL)")
                                it.execSQL("CREATE TABLE IF NOT EXISTS Widget ( 'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT NOT NULL," +
                                        " 'user' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'widget_id' INTEGER NOT NULL, 'width' INTEGER NOT NULL," +
                                        " 'height' INTEGER NOT NULL, 'alignment' INTEGER NOT NULL, 'label' TEXT NOT NULL, 'normalized_label' TEXT NOT NULL," +
                                        " 'flags' INTEGER NOT NULL)")
                                // Unlike App and Widget, this table's id has no AUTOINCREMENT; the
                                // 44→45 step rebuilds Shortcut with one.
                                it.execSQL("CREATE TABLE IF NOT EXISTS Shortcut( 'id' INTEGER NOT NULL, 'package_name' TEXT NOT NULL, 'class_name' TEXT, 'user' INTEGER NOT NULL," +
                                        " 'shortcut_id' TEXT NOT NULL, 'launch_intents' TEXT NOT NULL, 'categories' TEXT NOT NULL, 'label' TEXT NOT NULL," +
                                        " 'normalized_label' TEXT NOT NULL, 'flags' INTEGER NOT NULL, 'icon' BLOB, 'icon_color' INTEGER NOT NULL," +
                                        " 'custom_icon' BLOB, 'custom_icon_color' INTEGER NOT NULL, 'time_stamp' INTEGER NOT NULL, 'type' INTEGER NOT NULL," +
                                        " 'fallback_app_id' INTEGER NOT NULL, 'app_id' INTEGER NOT NULL, 'usage' INTEGER NOT NULL, 'icon_res' TEXT," +
                                        " 'long_label' TEXT, 'rank' INTEGER NOT NULL, 'disabled_message' TEXT, 'disabled_reason' INTEGER NOT NULL, PRIMARY KEY(`id`))")
                                // The key is date alone, so duplicate dates in OcEntity make the
                                // copy into Oc fail with a constraint error.
                                it.execSQL("CREATE TABLE IF NOT EXISTS Oc ( 'date' INTEGER NOT NULL, 'item_id' INTEGER NOT NULL, 'item_type' INTEGER NOT NULL, 'flags' INTEGER NOT NULL, PRIMARY KEY('date'))")
                                // Each Feed row takes the old feed_type as id, 0 as type and
                                // feed_index as item_index, while the old row's id and type become
                                // item_id and item_type.
                                it.execSQL("INSERT INTO Feed (id, type, item_index, item_id, item_type) SELECT feed_type, 0, feed_index, id, type FROM FeedEntity")
                                // Some columns are renamed on the way across:
                                // icon_color_vibrant→icon_color, usage_rank→usage,
                                // app_type→categories, modified_icon→icon and
                                // corrected_label→normalized_label. store_cat starts at 0, and ids
                                // are copied as they are rather than assigned anew.
                                it.execSQL("INSERT INTO App (id, package_name, class_name, user, flags, icon_color, version_code, install_date, added_to_db_date, last_updated_date," +
                                        " usage ,rank, store_cat, categories,icon,label,normalized_label)" +
                                        " SELECT id, package_name, class_name, user, flags, icon_color_vibrant, version_code, install_date, added_to_db_date, last_updated_date," +
                                        " usage_rank, rank, 0, app_type, modified_icon, label, corrected_label" +
                                        " FROM AppEntity")
                                // Shortcut and Widget keep the old tables' column names.
                                val shortcutColumns = "id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, normalized_label, flags, icon, icon_color," +
                                        " custom_icon, custom_icon_color, time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank, disabled_message, disabled_reason"
                                it.execSQL("INSERT INTO Shortcut ($shortcutColumns) SELECT $shortcutColumns FROM ShortcutEntity")
                                val widgetColumns = "id, package_name, class_name, user, time_stamp, widget_id, width, height, alignment, label, normalized_label, flags"
                                it.execSQL("INSERT INTO Widget ($widgetColumns) SELECT $widgetColumns FROM WidgetEntity")
                                // Every copied row gets item_type 0 and flags 1, and the old id
                                // becomes item_id.
                                it.execSQL("INSERT INTO Oc (date, item_id, item_type, flags) SELECT date, id, 0, 1 FROM OcEntity")
                                // If a row with id 7 already has the same type and item_index as a
                                // moved row, the primary key rejects this update.
                                it.execSQL("UPDATE Feed SET id = 7 WHERE id = 24")
                                // The drops come after all the copies, because each INSERT…SELECT
                                // above reads from these tables.
                                it.execSQL("DROP TABLE AppEntity")
                                it.execSQL("DROP TABLE FeedEntity")
                                it.execSQL("DROP TABLE WidgetEntity")
                                it.execSQL("DROP TABLE NSCEntity")
                                it.execSQL("DROP TABLE ShortcutEntity")
                                it.execSQL("DROP TABLE OcEntity")
                                // The index is created after the copy, so duplicate (package_name,
                                // class_name, user) triples among the copied rows make this step
                                // fail.
                                it.execSQL("CREATE UNIQUE INDEX app_entity_pcu_index ON App (package_name, class_name, user)")
                            },
                            SqlMigration(44, 45) {
                                it.execSQL("CREATE TABLE IF NOT EXISTS Post ('id' INTEGER NOT NULL, 'title' TEXT NOT NULL, 'type' TEXT NOT NULL, 'timestamp' INTEGER NOT NULL," +
                                        " 'img_url' TEXT, 'content' TEXT, 'flags' INTEGER NOT NULL, PRIMARY KEY('id'))")
                                // The cascades delete or re-key a Post's VoteOption rows, but only
                                // when SQLite foreign-key enforcement is on for the connection.
                                it.execSQL("CREATE TABLE IF NOT EXISTS VoteOption ('id' INTEGER NOT NULL, 'post' INTEGER NOT NULL, 'data' TEXT NOT NULL, PRIMARY KEY('id'), FOREIGN KEY('post') REFERENCES 'Post'('id') ON UPDATE CASCADE ON DELETE CASCADE)")
                                // This index covers the post column, so lookups by post and the
                                // cascade checks need not scan the whole table.
                                it.execSQL("CREATE  INDEX index_VoteOption_post ON VoteOption ('post')")
                                it.execSQL("CREATE TABLE IF NOT EXISTS Purchase ('purchase_token' TEXT NOT NULL," +
                                        "'sku' TEXT NOT NULL, 'purchase_time' INTEGER NOT NULL, 'order_id' TEXT NOT NULL, 'jwt' TEXT, 'flags' INTEGER NOT NULL," +
                                        " PRIMARY KEY('purchase_token'))")
                                // SQLite's ALTER TABLE cannot change a column's constraints, so
                                // Shortcut is rebuilt: create the new table, copy the rows, drop
                                // the old table, then rename.
                                it.execSQL("CREATE TABLE IF NOT EXISTS ShortcutNew (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                        " `package_name` TEXT NOT NULL, `class_name` TEXT," +
                                        " `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL," +
                                        " `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL," +
                                        " `label` TEXT NOT NULL, `original_label` TEXT," +
                                        " `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL," +
                                        " `icon` BLOB, `icon_color` INTEGER NOT NULL," +
                                        " `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL," +
                                        " `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL," +
                                        " `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL," +
                                        " `usage` INTEGER NOT NULL, `icon_res` TEXT," +
                                        " `long_label` TEXT, `rank` INTEGER NOT NULL)")
                                // original_label and original_icon start as NULL and
                                // original_icon_color as 0. custom_icon, custom_icon_color,
                                // disabled_message and disabled_reason have no column in
                                // ShortcutNew and go away with the old table.
                                it.execSQL("INSERT INTO ShortcutNew (id, package_name, class_name, user, shortcut_id, launch_intents, categories, label, original_label," +
                                        " normalized_label, flags, icon, icon_color, original_icon, original_icon_color, time_stamp, type," +
                                        " fallback_app_id, app_id, usage, icon_res, long_label, rank) SELECT id, package_name, class_name, user, shortcut_id," +
                                        " launch_intents, categories, label, NULL,           normalized_label, flags, icon, icon_color, NULL,          0," +
                                        "                   time_stamp, type, fallback_app_id, app_id, usage, icon_res, long_label, rank FROM Shortcut")
                                it.execSQL("DROP TABLE Shortcut")
                                // The rename must come after the drop, because the name Shortcut
                                // has to be free first.
                                it.execSQL("ALTER TABLE ShortcutNew RENAME TO Shortcut")
                            }
                    )
                    .build()
            // This runs after build, so loadItems sees the database that was just assigned.
            itemInfoManager.loadItems(this)
            return this
        }
    }

    /**
     * Runs on the main thread after doInBackground returns, so onDatabaseReady fires only once
     * loadItems has finished.
     */
    override fun onPostExecute(mainViewModel: MainViewModel) {
        super.onPostExecute(mainViewModel)
        mainViewModel.startupManager.onDatabaseReady()
    }
}
