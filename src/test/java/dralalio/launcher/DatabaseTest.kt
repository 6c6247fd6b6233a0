/*
 * Robolectric tests of the item database. The first writes a version-40 database file, runs
 * DatabaseMigrationTask on it, and checks what reaches the version-45 schema and the loaded items.
 * The second loads rows into a fresh ItemInfoManager and checks how it orders shortcuts and sizes
 * its app array. Both start by waiting until the startup manager reports the database ready, and
 * both run database calls through io.
 */
package dralalio.launcher

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import dralalio.launcher.nougat_shortcut.ShortcutEntity
import dralalio.launcher.savesystem.ItemInfoManager
import dralalio.launcher.savesystem.sql.app.AppEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppItemInfo
import unnamed.DatabaseMigrationTask
import unnamed.ShortcutItemInfo

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val mvm get() = TestSupport.mainViewModel

    /**
     * Runs the block on Dispatchers.IO and waits for it, since Room refuses queries on the main
     * thread by default.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun ready() {
        // Polls the volatile flag set by StartupManager, then lets pending work settle before the
        // test reads any state.
        TestSupport.waitFor("the database") { mvm.startupManager.isDatabaseReady }
        TestSupport.settle()
    }

    /** Writes a "DataBase" file with the version-40 schema that DatabaseMigrationTask's first steps expect. */
    private fun writeVersion40File() {
        val file = TestSupport.context.getDatabasePath("DataBase")
        // Deleting first means every run starts from exactly these tables and rows, with nothing
        // left from the launcher's current database.
        SQLiteDatabase.deleteDatabase(file)
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf("CREATE TABLE AppEntity (id INTEGER PRIMARY KEY NOT NULL, package_name TEXT NOT NULL, class_name TEXT NOT NULL," +
                    " flags INTEGER NOT NULL, modified_icon BLOB NOT NULL, icon_color_vibrant INTEGER NOT NULL, version_code INTEGER NOT NULL," +
                    " install_date INTEGER NOT NULL, added_to_db_date INTEGER NOT NULL, last_updated_date INTEGER NOT NULL," +
                    " label TEXT NOT NULL, corrected_label TEXT NOT NULL, app_type INTEGER NOT NULL, usage_rank INTEGER NOT NULL)",
                    "CREATE UNIQUE INDEX index_AppEntity_package_name_class_name ON AppEntity (package_name, class_name)",
                    "CREATE TABLE FeedEntity (id INTEGER NOT NULL, type INTEGER NOT NULL, feed_type INTEGER NOT NULL," +
                            " feed_index INTEGER NOT NULL, PRIMARY KEY(feed_type, feed_index))",
                    "CREATE TABLE ShortcutEntity (id INTEGER PRIMARY KEY NOT NULL, package_name TEXT NOT NULL, class_name TEXT, shortcut_id TEXT NOT NULL," +
                            " launch_intents TEXT NOT NULL, categories TEXT NOT NULL, label TEXT NOT NULL, normalized_label TEXT NOT NULL, flags INTEGER NOT NULL," +
                            " icon BLOB, icon_color INTEGER NOT NULL, custom_icon BLOB, custom_icon_color INTEGER NOT NULL, time_stamp INTEGER NOT NULL," +
                            " type INTEGER NOT NULL, fallback_app_id INTEGER NOT NULL, app_id INTEGER NOT NULL, usage INTEGER NOT NULL, icon_res TEXT," +
                            " long_label TEXT, rank INTEGER NOT NULL, disabled_message TEXT, disabled_reason INTEGER NOT NULL)",
                    "CREATE TABLE NSCEntity (id INTEGER PRIMARY KEY NOT NULL, shortcut_id TEXT NOT NULL)",
                    "CREATE INDEX index_NShortcutEntity_shortcut_id ON NSCEntity (shortcut_id)",
                    "CREATE TABLE WidgetEntity (id INTEGER PRIMARY KEY NOT NULL, package_name TEXT NOT NULL, class_name TEXT NOT NULL," +
                            " time_stamp INTEGER NOT NULL, widget_id INTEGER NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL," +
                            " alignment INTEGER NOT NULL, label TEXT NOT NULL, normalized_label TEXT NOT NULL, flags INTEGER NOT NULL)",
                    "CREATE TABLE OcEntity (date INTEGER PRIMARY KEY NOT NULL, id INTEGER NOT NULL)").forEach { db.execSQL(it) }
            // Two apps with ids 3 and 8, both installed by the test. Each gets icon_color_vibrant
            // 7 and a label cut from the package name after its last dot.
            for ((id, pkg) in listOf(3 to "com.old.mail", 8 to "com.old.maps")) {
                db.insert("AppEntity", null, ContentValues().apply {
                    put("id", id); put("package_name", pkg); put("class_name", "$pkg.Main"); put("flags", 0)
                    put("modified_icon", ByteArray(0)); put("icon_color_vibrant", 7); put("version_code", 0)
                    put("install_date", 1L); put("added_to_db_date", 1L); put("last_updated_date", 1L)
                    put("label", pkg.substringAfterLast('.')); put("corrected_label", pkg.substringAfterLast('.'))
                    put("app_type", 0); put("usage_rank", 40)
                })
            }
            // Feed 24 holds ids 8, 5 and 3 at indexes 0, 1 and 2; id 5 has no app row.
            listOf(8, 5, 3).forEachIndexed { index, id ->
                db.execSQL("INSERT INTO FeedEntity VALUES (?, 0, 24, ?)", arrayOf(id, index))
            }
            // One launch row, with date 1234 and id 3.
            db.execSQL("INSERT INTO OcEntity VALUES (?, ?)", arrayOf(1234L, 3))
            // Shortcut 6 belongs to com.old.mail, with app_id 3. The widget row below has widget
            // id 17 and a size of 300 by 200.
            db.execSQL("INSERT INTO ShortcutEntity VALUES (6, 'com.old.mail', NULL, 'compose', '', '', 'Compose', 'compose', 0, NULL, 0, NULL, 0," +
                    " 1, 0, 0, 3, 0, NULL, NULL, 0, NULL, 0)")
            db.execSQL("INSERT INTO WidgetEntity VALUES (2, 'com.old.maps', 'com.old.maps.Traffic', 1, 17, 300, 200, 0, 'Traffic', 'traffic', 0)")
            // The version is set last, so the migration sees a complete version-40 file.
            db.version = 40
        }
    }

    /** A version-40 file opens at 45: apps, shortcuts, widgets, favourites (feed 24 as 7, a gone app dropped on load) and launches come across. */
    @Test
    fun version40FileMigratesTo45AndLoads() {
        TestSupport.install("com.old.mail", "mail")
        TestSupport.install("com.old.maps", "maps")
        ready()
        val first = mvm.database
        // The open database is closed before its file is overwritten.
        first.close()
        writeVersion40File()
        DatabaseMigrationTask().execute(mvm)
        // Waiting for a new database object and for non-empty favourites shows that the migration
        // finished and the items loaded.
        TestSupport.waitFor("the migrated favourites") { mvm.database !== first && mvm.feedManager.favorites.items.isNotEmpty() }
        TestSupport.settle()

        val db = mvm.database
        assertEquals(45, io { db.openHelper.writableDatabase.version })
        val mail = io { db.appDao().findApp(3)!! }
        // The migrated app keeps its package, takes its normalized label from corrected_label and
        // its icon colour from icon_color_vibrant, and gets the current user's serial number.
        assertEquals(listOf("com.old.mail", "mail", 7, mvm.userManager.getSerialNumber()),
                listOf(mail.packageName, mail.normalizedLabel, mail.iconColor, mail.user))
        // The loaded favourites skip id 5, which has no app, while the stored feed 7 still holds
        // all three records in their order.
        assertEquals(listOf(8, 3), mvm.feedManager.favorites.items.map { it.infoID.id })
        assertEquals(listOf(8, 5, 3), io { db.feedDao().getRecords(7, 0) }.map { it.id })
        val oc = io { db.ocDao().getInRange(0, Long.MAX_VALUE) }.single()
        // The launch row becomes date 1234, id 3, type 0 and flags 1.
        assertEquals("1234 3 0 1", "${oc.date} ${oc.infoID.id} ${oc.infoID.type} ${oc.flags}")
        // The shortcut and the widget rows are both loaded as items and keep their ids.
        assertEquals(listOf(6), mvm.itemInfoManager.getShortcutInfos().map { it.infoID.id })
        assertEquals("compose", io { db.shortcutDao().findShortcut(6)!! }.shortcutId)
        assertEquals(listOf(17), mvm.itemInfoManager.getWidgetItemInfos().map { it.entity.widgetId })
    }

    /** Apps sit in an array by id that grows to id + 11; shortcuts stay in id order, an equal id replacing the old one. */
    @Test
    fun itemInfoManagerKeepsAppsByIdAndShortcutsInIdOrder() {
        ready()
        val manager = ItemInfoManager()
        io {
            val sql = mvm.database.openHelper.writableDatabase
            // Inserted out of order, as 9, 4 and 6, to show that loading sorts shortcuts by id.
            for (id in listOf(9, 4, 6)) {
                sql.execSQL("INSERT INTO Shortcut (id, package_name, user, shortcut_id, launch_intents, categories, label, normalized_label," +
                        " flags, icon_color, original_icon_color, time_stamp, type, fallback_app_id, app_id, usage, rank)" +
                        " VALUES (?, 'p', 0, ?, '', '', 's', 's', 0, 0, 0, 0, 0, 0, 0, 0, 0)", arrayOf<Any>(id, "s$id"))
            }
            mvm.database.appDao().insert(app(4))
            manager.loadItems(mvm)
        }
        // The shortcuts come back as 4, 6 and 9 whatever the insert order.
        assertEquals(listOf(4, 6, 9), manager.getShortcutInfos().map { it.infoID.id })
        manager.addShortcutInfo(ShortcutItemInfo(mvm, shortcut(5)))
        manager.addShortcutInfo(ShortcutItemInfo(mvm, shortcut(11)))
        val replacement = ShortcutItemInfo(mvm, shortcut(6))
        // A second shortcut with id 6 replaces the first rather than sitting beside it.
        manager.addShortcutInfo(replacement)
        assertEquals(listOf(4, 5, 6, 9, 11), manager.getShortcutInfos().map { it.infoID.id })
        assertSame(replacement, manager.getShortcutInfo(6))

        // Loading app 4 sizes the array to 5, one slot for each id up to 4.
        assertEquals(5, manager.getAppItemInfoArray().size)
        assertNull(manager.getAppItemInfo(40))
        // Removing an id past the array's end does nothing and raises no error.
        manager.removeAppItemInfo(40)
        manager.addAppItemInfo(AppItemInfo(mvm, app(8)))
        // Adding id 8 beyond the array grows it to 8 + 11 = 19.
        assertEquals(19, manager.getAppItemInfoArray().size)
        manager.addAppItemInfo(AppItemInfo(mvm, app(2)))
        // getAppItemInfos lists the filled slots in id order: 2, 4, 8.
        assertEquals(listOf(2, 4, 8), manager.getAppItemInfos().map { it.infoID.id })
        manager.removeAppItemInfo(4)
        assertNull(manager.getAppItemInfo(4))
    }

    /**
     * Minimal entities whose id also names them, such as "a4" and "com.a4" for apps, or "s4" for
     * shortcuts.
     */
    private fun app(id: Int) = AppEntity(ByteArray(0), "a$id", "a$id", id, "com.a$id", "com.a$id.Main", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    private fun shortcut(id: Int) = ShortcutEntity(id, "p", null, 0, "s$id", "", "", "s", null, "s", 0, null, 0, null, 0, 0, 0, 0, 0, 0, null, null, 0)
}
