/*
 * Backs the abstract DataBase with a concrete Room setup: seven DAO accessors each build their
 * implementation on first call and reuse it for the life of this instance. createOpenHelper wires
 * a RoomOpenHelper delegate into the SQLite open helper chosen by the DatabaseConfiguration, so
 * SQLite's create, open and upgrade events run through the delegate's createAllTables, onCreate,
 * onOpen and migration hooks. After migrations, validateMigration compares each of the eight
 * tables with its expected columns, keys and indices and throws at the first difference.
 * createInvalidationTracker names the same eight tables so Room can report which tables changed to
 * its observers. The SQL in createAllTables and the expectations in validateMigration must
 * describe the same schema, or an upgraded database fails validation.
 */
package dralalio.launcher.savesystem.sql;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.AppDao;
import unnamed.AppDao_Impl;
import androidx.room.util.DBUtil;
import unnamed.FeedDao;
import unnamed.FeedDao_Impl;
import unnamed.PurchaseDao;
import unnamed.PurchaseDao_Impl;
import androidx.room.util.TableInfo;
import unnamed.OcDao;
import unnamed.OcDao_Impl;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import unnamed.WidgetDao;
import unnamed.WidgetDao_Impl;
import unnamed.PostDao;
import unnamed.PostDao_Impl;
import unnamed.ShortcutDao;
import unnamed.ShortcutDao_Impl;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class DataBase_Impl extends DataBase {
    /**
     * Each DAO field starts null and is filled once by its accessor. It is volatile so that a
     * thread reading it outside the lock sees a fully built instance and not a half-published
     * reference.
     */
    private volatile AppDao _appDao;

    private volatile FeedDao _feedDao;

    private volatile OcDao _ocDao;

    private volatile ShortcutDao _shortcutDao;

    private volatile PostDao _postDao;

    private volatile WidgetDao _widgetDao;

    private volatile PurchaseDao _purchaseDao;

    /**
     * Double-checked lazy creation. The unlocked read is the fast path once the DAO exists. Only
     * the first callers take the lock on this database object, which all seven accessors share.
     */
    @Override
    public AppDao appDao() {
        if (_appDao != null) {
            return _appDao;
        } else {
            synchronized(this) {
                // Re-checking under the lock matters. Two threads can both see null at the outer
                // check, and without this test the second would build a second AppDao_Impl and
                // overwrite the first one's reference.
                if(_appDao == null) {
                    // The DAO receives this database, so every DAO works against the same open
                    // helper and invalidation tracker.
                    _appDao = new AppDao_Impl(this);
                }
                return _appDao;
            }
        }
    }

    /**
     * Same double-checked pattern as appDao, for FeedDao_Impl. It shares this object's monitor, so
     * creating one DAO briefly blocks first-time creation of the others.
     */
    @Override
    public FeedDao feedDao() {
        if (_feedDao != null) {
            return _feedDao;
        } else {
            synchronized(this) {
                if(_feedDao == null) {
                    _feedDao = new FeedDao_Impl(this);
                }
                return _feedDao;
            }
        }
    }

    /**
     * Same lazy, locked creation as the other accessors, here for OcDao_Impl.
     */
    @Override
    public OcDao ocDao() {
        if (_ocDao != null) {
            return _ocDao;
        } else {
            synchronized(this) {
                if(_ocDao == null) {
                    _ocDao = new OcDao_Impl(this);
                }
                return _ocDao;
            }
        }
    }

    /**
     * Same lazy, locked creation, for PurchaseDao_Impl.
     */
    @Override
    public PurchaseDao purchaseDao() {
        if (_purchaseDao != null) {
            return _purchaseDao;
        } else {
            synchronized(this) {
                if(_purchaseDao == null) {
                    _purchaseDao = new PurchaseDao_Impl(this);
                }
                return _purchaseDao;
            }
        }
    }

    /**
     * Same lazy, locked creation, for ShortcutDao_Impl.
     */
    @Override
    public ShortcutDao shortcutDao() {
        if (_shortcutDao != null) {
            return _shortcutDao;
        } else {
            synchronized(this) {
                if(_shortcutDao == null) {
                    _shortcutDao = new ShortcutDao_Impl(this);
                }
                return _shortcutDao;
            }
        }
    }

    /**
     * Same lazy, locked creation, for WidgetDao_Impl.
     */
    @Override
    public WidgetDao widgetDao() {
        if (_widgetDao != null) {
            return _widgetDao;
        } else {
            synchronized(this) {
                if(_widgetDao == null) {
                    _widgetDao = new WidgetDao_Impl(this);
                }
                return _widgetDao;
            }
        }
    }

    /**
     * Same lazy, locked creation, for PostDao_Impl. VoteOption has no accessor of its own here,
     * though its table is created and tracked below.
     */
    @Override
    public PostDao postDao() {
        if (_postDao != null) {
            return _postDao;
        } else {
            synchronized(this) {
                if(_postDao == null) {
                    _postDao = new PostDao_Impl(this);
                }
                return _postDao;
            }
        }
    }

    /**
     * Tells the InvalidationTracker which tables it watches, so that writes through any DAO can
     * notify observers of queries on those tables.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty with capacity 0. No table here is an FTS virtual table with shadow
        // tables, and no view maps onto underlying tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // These eight names match, one for one, the eight CREATE TABLE statements below. Adding a
        // table to createAllTables without listing it here would leave changes to that table
        // unreported.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "App", "Feed", "Oc", "Shortcut", "Widget", "Purchase", "Post", "VoteOption");
    }

    /**
     * Builds the SQLite open helper for the configured name and context, with a Room delegate as
     * its callback.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate is built with schema version 45, and the two hash strings passed at the end
        // of this constructor call. RoomOpenHelper compares the identity hash with the value
        // stored in room_master_table when the database opens.
        final RoomOpenHelper _openHelperFactory = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(45) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The App table gets an AUTOINCREMENT id, so SQLite never reuses a deleted row's
                // id. Every other column is NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `App` (`icon` BLOB NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `icon_color` INTEGER NOT NULL, `version_code` INTEGER NOT NULL, `install_date` INTEGER NOT NULL, `added_to_db_date` INTEGER NOT NULL, `last_updated_date` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `store_cat` INTEGER NOT NULL, `categories` INTEGER NOT NULL)");
                // Unique over package_name, class_name and user together. A second row with the
                // same triple fails with a constraint error unless the insert names a conflict
                // strategy, while the same package and class under a different user value is
                // allowed.
                _db.execSQL("CREATE UNIQUE INDEX `app_entity_pcu_index` ON `App` (`package_name`, `class_name`, `user`)");
                // Feed has a three-part primary key. For example, the rows (1, 2, 0) and (1, 2, 1)
                // for id, type and item_index can coexist, but a second (1, 2, 0) conflicts.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Feed` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `item_index` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`, `item_index`))");
                // Oc is keyed only by date, so at most one row exists per distinct date value.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Oc` (`date` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `item_id` INTEGER NOT NULL, `item_type` INTEGER NOT NULL, PRIMARY KEY(`date`))");
                // In Shortcut, class_name, original_label, icon, original_icon, icon_res and
                // long_label are the only nullable columns. validateMigration expects exactly
                // these as not-null false.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Shortcut` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT, `user` INTEGER NOT NULL, `shortcut_id` TEXT NOT NULL, `launch_intents` TEXT NOT NULL, `categories` TEXT NOT NULL, `label` TEXT NOT NULL, `original_label` TEXT, `normalized_label` TEXT NOT NULL, `flags` INTEGER NOT NULL, `icon` BLOB, `icon_color` INTEGER NOT NULL, `original_icon` BLOB, `original_icon_color` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `fallback_app_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `usage` INTEGER NOT NULL, `icon_res` TEXT, `long_label` TEXT, `rank` INTEGER NOT NULL)");
                // The Widget id autoincrements like App and Shortcut. Every other column here is
                // required.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Widget` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `package_name` TEXT NOT NULL, `class_name` TEXT NOT NULL, `user` INTEGER NOT NULL, `time_stamp` INTEGER NOT NULL, `widget_id` INTEGER NOT NULL, `label` TEXT NOT NULL, `normalized_label` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `flags` INTEGER NOT NULL)");
                // Purchase is keyed by the text purchase_token, and jwt is its only nullable
                // column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_token` TEXT NOT NULL, `sku` TEXT NOT NULL, `purchase_time` INTEGER NOT NULL, `order_id` TEXT NOT NULL, `jwt` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`purchase_token`))");
                // The Post id is a plain INTEGER primary key without AUTOINCREMENT, so callers
                // supply it. VoteOption rows point at it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `img_url` TEXT, `content` TEXT, `flags` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `VoteOption` (`id` INTEGER NOT NULL, `post` INTEGER NOT NULL, `data` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`post`) REFERENCES `Post`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
                // Non-unique index on the foreign-key column, so cascades and lookups by post do
                // not scan the whole VoteOption table. It must match the index expected at the end
                // of validateMigration.
                _db.execSQL("CREATE  INDEX `index_VoteOption_post` ON `VoteOption` (`post`)");
                // Room's bookkeeping table, holding a single row with the identity hash of this
                // schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE with a fixed row id overwrites the one row and never adds a
                // second. The stored hash is the same string passed to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b71010c6f9ade5852f47e4872884602')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `App`");
                _db.execSQL("DROP TABLE IF EXISTS `Feed`");
                _db.execSQL("DROP TABLE IF EXISTS `Oc`");
                _db.execSQL("DROP TABLE IF EXISTS `Shortcut`");
                _db.execSQL("DROP TABLE IF EXISTS `Widget`");
                _db.execSQL("DROP TABLE IF EXISTS `Purchase`");
                _db.execSQL("DROP TABLE IF EXISTS `Post`");
                _db.execSQL("DROP TABLE IF EXISTS `VoteOption`");
            }

            // Runs after createAllTables on a new database and only forwards the event. mCallbacks
            // stays null when none were registered, hence the guard.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    // Index loop with the size read once, calling callbacks in registration order.
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Runs on every open, including after creation or migration.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the connection before anything else so DataBase code, including callbacks
                // below, can use it.
                mDatabase = _db;
                // SQLite leaves foreign-key enforcement off by default and per connection, so it
                // must be enabled on each open. Without it the CASCADE rules on VoteOption do
                // nothing.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up the tracker's change-tracking state on this connection before callbacks
                // run, so queries started from callbacks are observed.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Runs after migrations. DBUtil drops Room's FTS content-sync triggers found in the
            // database, and none are recreated since no table here is FTS.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Reads the live schema of each table and checks it against what this version expects.
            // Tables are checked in a fixed order, and the first mismatch throws, so later tables
            // are not checked.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // The capacity 17 equals the App column count. Each Column takes a name, a
                // declared type, a not-null flag and a position in the primary key, where 0 means
                // not part of it.
                final HashMap<String, TableInfo.Column> _columnsApp = new HashMap<String, TableInfo.Column>(17);
                _columnsApp.put("icon", new TableInfo.Column("icon", "BLOB", true, 0));
                _columnsApp.put("label", new TableInfo.Column("label", "TEXT", true, 0));
                _columnsApp.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0));
                // id is the whole primary key, so its position is 1.
                _columnsApp.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsApp.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0));
                _columnsApp.put("class_name", new TableInfo.Column("class_name", "TEXT", true, 0));
                _columnsApp.put("user", new TableInfo.Column("user", "INTEGER", true, 0));
                _columnsApp.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
                _columnsApp.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0));
                _columnsApp.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 0));
                _columnsApp.put("install_date", new TableInfo.Column("install_date", "INTEGER", true, 0));
                _columnsApp.put("added_to_db_date", new TableInfo.Column("added_to_db_date", "INTEGER", true, 0));
                _columnsApp.put("last_updated_date", new TableInfo.Column("last_updated_date", "INTEGER", true, 0));
                _columnsApp.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0));
                _columnsApp.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0));
                _columnsApp.put("store_cat", new TableInfo.Column("store_cat", "INTEGER", true, 0));
                _columnsApp.put("categories", new TableInfo.Column("categories", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysApp = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesApp = new HashSet<TableInfo.Index>(1);
                // Must agree with the unique index created on App, both in name and in column
                // order.
                _indicesApp.add(new TableInfo.Index("app_entity_pcu_index", true, Arrays.asList("package_name", "class_name", "user")));
                final TableInfo _infoApp = new TableInfo("App", _columnsApp, _foreignKeysApp, _indicesApp);
                final TableInfo _existingApp = TableInfo.read(_db, "App");
                // Equality covers table name, columns, foreign keys and indices. The message
                // carries both dumps so the differing part can be found by comparing Expected with
                // Found.
                if (!_infoApp.equals(_existingApp)) {
                    throw new IllegalStateException("Migration didn't properly handle App(dralalio.launcher.savesystem.sql.app.AppEntity).\n"
                            + " Expected:\n" + _infoApp + "\n"
                            + " Found:\n" + _existingApp);
                }
                final HashMap<String, TableInfo.Column> _columnsFeed = new HashMap<String, TableInfo.Column>(5);
                // Positions 1, 2 and 3 follow PRIMARY KEY(id, type, item_index). A migration that
                // declared the key as (type, id, item_index) would give id position 2 and fail
                // this check.
                _columnsFeed.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsFeed.put("type", new TableInfo.Column("type", "INTEGER", true, 2));
                _columnsFeed.put("item_index", new TableInfo.Column("item_index", "INTEGER", true, 3));
                _columnsFeed.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 0));
                _columnsFeed.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFeed = new HashSet<TableInfo.ForeignKey>(0);
                // Feed declares no secondary index, so the expected set is empty, and any extra
                // index left by a migration causes a mismatch.
                final HashSet<TableInfo.Index> _indicesFeed = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFeed = new TableInfo("Feed", _columnsFeed, _foreignKeysFeed, _indicesFeed);
                final TableInfo _existingFeed = TableInfo.read(_db, "Feed");
                if (!_infoFeed.equals(_existingFeed)) {
                    throw new IllegalStateException("Migration didn't properly handle Feed(dralalio.launcher.savesystem.sql.feed.FeedEntity).\n"
                            + " Expected:\n" + _infoFeed + "\n"
                            + " Found:\n" + _existingFeed);
                }
                final HashMap<String, TableInfo.Column> _columnsOc = new HashMap<String, TableInfo.Column>(4);
                // date is the sole key column, matching PRIMARY KEY(date).
                _columnsOc.put("date", new TableInfo.Column("date", "INTEGER", true, 1));
                _columnsOc.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
                _columnsOc.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 0));
                _columnsOc.put("item_type", new TableInfo.Column("item_type", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOc = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOc = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOc = new TableInfo("Oc", _columnsOc, _foreignKeysOc, _indicesOc);
                final TableInfo _existingOc = TableInfo.read(_db, "Oc");
                if (!_infoOc.equals(_existingOc)) {
                    throw new IllegalStateException("Migration didn't properly handle Oc(dralalio.launcher.savesystem.sql.oc.OcEntity).\n"
                            + " Expected:\n" + _infoOc + "\n"
                            + " Found:\n" + _existingOc);
                }
                // Capacity 23 matches the 23 Shortcut columns, 22 of them besides id.
                final HashMap<String, TableInfo.Column> _columnsShortcut = new HashMap<String, TableInfo.Column>(23);
                _columnsShortcut.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsShortcut.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0));
                // not-null is false here because class_name lacks NOT NULL in createAllTables. A
                // migration that made it NOT NULL would fail validation.
                _columnsShortcut.put("class_name", new TableInfo.Column("class_name", "TEXT", false, 0));
                _columnsShortcut.put("user", new TableInfo.Column("user", "INTEGER", true, 0));
                _columnsShortcut.put("shortcut_id", new TableInfo.Column("shortcut_id", "TEXT", true, 0));
                _columnsShortcut.put("launch_intents", new TableInfo.Column("launch_intents", "TEXT", true, 0));
                _columnsShortcut.put("categories", new TableInfo.Column("categories", "TEXT", true, 0));
                _columnsShortcut.put("label", new TableInfo.Column("label", "TEXT", true, 0));
                _columnsShortcut.put("original_label", new TableInfo.Column("original_label", "TEXT", false, 0));
                _columnsShortcut.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0));
                _columnsShortcut.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
                _columnsShortcut.put("icon", new TableInfo.Column("icon", "BLOB", false, 0));
                _columnsShortcut.put("icon_color", new TableInfo.Column("icon_color", "INTEGER", true, 0));
                _columnsShortcut.put("original_icon", new TableInfo.Column("original_icon", "BLOB", false, 0));
                _columnsShortcut.put("original_icon_color", new TableInfo.Column("original_icon_color", "INTEGER", true, 0));
                _columnsShortcut.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0));
                _columnsShortcut.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsShortcut.put("fallback_app_id", new TableInfo.Column("fallback_app_id", "INTEGER", true, 0));
                _columnsShortcut.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0));
                _columnsShortcut.put("usage", new TableInfo.Column("usage", "INTEGER", true, 0));
                _columnsShortcut.put("icon_res", new TableInfo.Column("icon_res", "TEXT", false, 0));
                _columnsShortcut.put("long_label", new TableInfo.Column("long_label", "TEXT", false, 0));
                _columnsShortcut.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0));
                // Shortcut has no foreign keys or indices in its expected schema.
                final HashSet<TableInfo.ForeignKey> _foreignKeysShortcut = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesShortcut = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoShortcut = new TableInfo("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
                final TableInfo _existingShortcut = TableInfo.read(_db, "Shortcut");
                if (!_infoShortcut.equals(_existingShortcut)) {
                    throw new IllegalStateException("Migration didn't properly handle Shortcut(dralalio.launcher.nougat_shortcut.ShortcutEntity).\n"
                            + " Expected:\n" + _infoShortcut + "\n"
                            + " Found:\n" + _existingShortcut);
                }
                final HashMap<String, TableInfo.Column> _columnsWidget = new HashMap<String, TableInfo.Column>(12);
                // The Widget id is the single primary-key column, at position 1.
                _columnsWidget.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsWidget.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0));
                _columnsWidget.put("class_name", new TableInfo.Column("class_name", "TEXT", true, 0));
                _columnsWidget.put("user", new TableInfo.Column("user", "INTEGER", true, 0));
                _columnsWidget.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", true, 0));
                _columnsWidget.put("widget_id", new TableInfo.Column("widget_id", "INTEGER", true, 0));
                _columnsWidget.put("label", new TableInfo.Column("label", "TEXT", true, 0));
                _columnsWidget.put("normalized_label", new TableInfo.Column("normalized_label", "TEXT", true, 0));
                _columnsWidget.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
                _columnsWidget.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
                _columnsWidget.put("alignment", new TableInfo.Column("alignment", "INTEGER", true, 0));
                _columnsWidget.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysWidget = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWidget = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoWidget = new TableInfo("Widget", _columnsWidget, _foreignKeysWidget, _indicesWidget);
                final TableInfo _existingWidget = TableInfo.read(_db, "Widget");
                if (!_infoWidget.equals(_existingWidget)) {
                    throw new IllegalStateException("Migration didn't properly handle Widget(dralalio.launcher.savesystem.sql.widget.WidgetEntity).\n"
                            + " Expected:\n" + _infoWidget + "\n"
                            + " Found:\n" + _existingWidget);
                }
                final HashMap<String, TableInfo.Column> _columnsPurchase = new HashMap<String, TableInfo.Column>(6);
                // The text token is the primary key, at position 1, matching PRIMARY
                // KEY(purchase_token).
                _columnsPurchase.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", true, 1));
                _columnsPurchase.put("sku", new TableInfo.Column("sku", "TEXT", true, 0));
                _columnsPurchase.put("purchase_time", new TableInfo.Column("purchase_time", "INTEGER", true, 0));
                _columnsPurchase.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 0));
                // jwt is the only Purchase column expected to allow null.
                _columnsPurchase.put("jwt", new TableInfo.Column("jwt", "TEXT", false, 0));
                _columnsPurchase.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPurchase = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPurchase = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPurchase = new TableInfo("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
                final TableInfo _existingPurchase = TableInfo.read(_db, "Purchase");
                if (!_infoPurchase.equals(_existingPurchase)) {
                    throw new IllegalStateException("Migration didn't properly handle Purchase(dralalio.launcher.savesystem.sql.iap.PurchaseEntity).\n"
                            + " Expected:\n" + _infoPurchase + "\n"
                            + " Found:\n" + _existingPurchase);
                }
                final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<String, TableInfo.Column>(7);
                _columnsPost.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsPost.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsPost.put("type", new TableInfo.Column("type", "TEXT", true, 0));
                _columnsPost.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
                // img_url and content are the Post columns allowed to be null, matching the CREATE
                // statement.
                _columnsPost.put("img_url", new TableInfo.Column("img_url", "TEXT", false, 0));
                _columnsPost.put("content", new TableInfo.Column("content", "TEXT", false, 0));
                _columnsPost.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPost = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPost = new TableInfo("Post", _columnsPost, _foreignKeysPost, _indicesPost);
                final TableInfo _existingPost = TableInfo.read(_db, "Post");
                if (!_infoPost.equals(_existingPost)) {
                    throw new IllegalStateException("Migration didn't properly handle Post(dralalio.launcher.savesystem.sql.stream.PostEntity).\n"
                            + " Expected:\n" + _infoPost + "\n"
                            + " Found:\n" + _existingPost);
                }
                // VoteOption is checked last, after Post, which its foreign key references.
                final HashMap<String, TableInfo.Column> _columnsVoteOption = new HashMap<String, TableInfo.Column>(3);
                _columnsVoteOption.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsVoteOption.put("post", new TableInfo.Column("post", "INTEGER", true, 0));
                _columnsVoteOption.put("data", new TableInfo.Column("data", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVoteOption = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments are the referenced table, then the ON DELETE and ON UPDATE
                // actions, then the local and referenced column lists. Here post points at Post.id
                // with CASCADE for both actions.
                _foreignKeysVoteOption.add(new TableInfo.ForeignKey("Post", "CASCADE", "CASCADE", Arrays.asList("post"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesVoteOption = new HashSet<TableInfo.Index>(1);
                // false marks the index as non-unique, matching the plain CREATE INDEX in
                // createAllTables.
                _indicesVoteOption.add(new TableInfo.Index("index_VoteOption_post", false, Arrays.asList("post")));
                final TableInfo _infoVoteOption = new TableInfo("VoteOption", _columnsVoteOption, _foreignKeysVoteOption, _indicesVoteOption);
                final TableInfo _existingVoteOption = TableInfo.read(_db, "VoteOption");
                if (!_infoVoteOption.equals(_existingVoteOption)) {
                    throw new IllegalStateException("Migration didn't properly handle VoteOption(dralalio.launcher.savesystem.sql.stream.VoteOptionEntity).\n"
                            + " Expected:\n" + _infoVoteOption + "\n"
                            + " Found:\n" + _existingVoteOption);
                }
            }

            // Nothing is prepared before migrations run.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // No-op
            }
        }, "3b71010c6f9ade5852f47e4872884602", "c5fe00ac431327f3dd1bb27fda67feae");
        // Name and context come from Room's configuration, and a null name gives an in-memory
        // database, as with Android's SQLiteOpenHelper.
        final SupportSQLiteOpenHelper.Configuration.Builder _configurationBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _configurationBuilder.name(configuration.name);
        // The RoomOpenHelper is the SQLite callback, so low-level create, upgrade and open events
        // reach the delegate above.
        _configurationBuilder.callback(_openHelperFactory);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _configurationBuilder.build();
        // The factory in the configuration decides which SupportSQLiteOpenHelper implementation is
        // built. This class only supplies the configuration and callback.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }
}
