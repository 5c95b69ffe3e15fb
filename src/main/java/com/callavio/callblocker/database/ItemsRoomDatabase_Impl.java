/*
 * Concrete database class behind ItemsRoomDatabase: it creates, validates and clears the three
 * tables and lazily builds one DAO object per table. createOpenHelper wires a RoomOpenHelper whose
 * delegate creates the schema on first open and drops it on destructive fallback. The same
 * delegate records the open database, starts change tracking, and checks after a migration that
 * each table has the columns the entities expect. The table names in the clear, tracking, create,
 * drop and validate code must all agree. A changed entity column needs the CREATE statement, the
 * validation map and the stored identity string to change together, or opening or migrating the
 * database throws.
 */
package com.callavio.callblocker.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class ItemsRoomDatabase_Impl extends ItemsRoomDatabase {
  /**
   * Each DAO field is volatile and is filled at most once by its getter under the database lock.
   */
  private volatile WhitelistContactDao whitelistDao;

  private volatile BlacklistDao blacklistDao;

  private volatile CallLogDao callLogDao;

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread; the three DELETEs share one transaction, so either all
    // tables are emptied or none are.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `whitelist_contacts_table`");
      _db.execSQL("DELETE FROM `blacklist_items_table`");
      _db.execSQL("DELETE FROM `call_log_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These steps run after the transaction ends, whether or not it succeeded. VACUUM is skipped
      // while an outer transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes touching any of these table names make LiveData queries such as BlacklistDao.getAll
    // run again.
    return new InvalidationTracker(this, "whitelist_contacts_table","blacklist_items_table","call_log_table");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 given here must equal the version in the @Database annotation on ItemsRoomDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The whitelist and blacklist tables are keyed on column_number, so each holds one row per
        // number. call_log_table uses an autoincrement id, so the same number can appear in many
        // rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `whitelist_contacts_table` (`column_number` TEXT NOT NULL, `column_name` TEXT, `column_date` INTEGER, `column_source` INTEGER NOT NULL, PRIMARY KEY(`column_number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blacklist_items_table` (`column_number` TEXT NOT NULL, `column_name` TEXT, `column_reason` TEXT NOT NULL, `column_notes` TEXT, `column_date` INTEGER, `column_source` INTEGER NOT NULL, PRIMARY KEY(`column_number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `call_log_table` (`column_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `column_number` TEXT NOT NULL, `column_name` TEXT, `column_date` INTEGER, `column_status` INTEGER NOT NULL)");
        // room_master_table holds the schema identity string that RoomOpenHelper checks on open;
        // it must match the first string passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"abbe15eb8910e52afa35eb2db7918329\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three entity tables; room_master_table stays and is rewritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `whitelist_contacts_table`");
        _db.execSQL("DROP TABLE IF EXISTS `blacklist_items_table`");
        _db.execSQL("DROP TABLE IF EXISTS `call_log_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to any RoomDatabase.Callback registered on the builder; the list may
        // be null, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened database for RoomDatabase and starts change tracking on it before
        // registered callbacks see onOpen.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected layout of each table, checking column name, type, NOT NULL flag and
        // primary-key position, and compares it with what TableInfo.read finds in the migrated
        // file. The first mismatch throws, and the message shows both layouts.
        final HashMap<String, TableInfo.Column> _columnsWhitelistContactsTable = new HashMap<String, TableInfo.Column>(4);
        // Primary-key position 1 marks column_number as the only key column; 0 means the column is
        // not part of the key.
        _columnsWhitelistContactsTable.put("column_number", new TableInfo.Column("column_number", "TEXT", true, 1));
        _columnsWhitelistContactsTable.put("column_name", new TableInfo.Column("column_name", "TEXT", false, 0));
        _columnsWhitelistContactsTable.put("column_date", new TableInfo.Column("column_date", "INTEGER", false, 0));
        // column_source is NOT NULL while column_date may be null, matching the CREATE statement
        // above.
        _columnsWhitelistContactsTable.put("column_source", new TableInfo.Column("column_source", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWhitelistContactsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWhitelistContactsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWhitelistContactsTable = new TableInfo("whitelist_contacts_table", _columnsWhitelistContactsTable, _foreignKeysWhitelistContactsTable, _indicesWhitelistContactsTable);
        final TableInfo _existingWhitelistContactsTable = TableInfo.read(_db, "whitelist_contacts_table");
        if (! _infoWhitelistContactsTable.equals(_existingWhitelistContactsTable)) {
          throw new IllegalStateException("Migration didn't properly handle whitelist_contacts_table(com.callavio.callblocker.database.WhitelistContact).\n"
                  + " Expected:\n" + _infoWhitelistContactsTable + "\n"
                  + " Found:\n" + _existingWhitelistContactsTable);
        }
        final HashMap<String, TableInfo.Column> _columnsBlacklistItemsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsBlacklistItemsTable.put("column_number", new TableInfo.Column("column_number", "TEXT", true, 1));
        _columnsBlacklistItemsTable.put("column_name", new TableInfo.Column("column_name", "TEXT", false, 0));
        // column_reason is the only NOT NULL column here that the whitelist table lacks.
        _columnsBlacklistItemsTable.put("column_reason", new TableInfo.Column("column_reason", "TEXT", true, 0));
        _columnsBlacklistItemsTable.put("column_notes", new TableInfo.Column("column_notes", "TEXT", false, 0));
        _columnsBlacklistItemsTable.put("column_date", new TableInfo.Column("column_date", "INTEGER", false, 0));
        _columnsBlacklistItemsTable.put("column_source", new TableInfo.Column("column_source", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlacklistItemsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlacklistItemsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlacklistItemsTable = new TableInfo("blacklist_items_table", _columnsBlacklistItemsTable, _foreignKeysBlacklistItemsTable, _indicesBlacklistItemsTable);
        final TableInfo _existingBlacklistItemsTable = TableInfo.read(_db, "blacklist_items_table");
        if (! _infoBlacklistItemsTable.equals(_existingBlacklistItemsTable)) {
          throw new IllegalStateException("Migration didn't properly handle blacklist_items_table(com.callavio.callblocker.database.BlacklistItem).\n"
                  + " Expected:\n" + _infoBlacklistItemsTable + "\n"
                  + " Found:\n" + _existingBlacklistItemsTable);
        }
        final HashMap<String, TableInfo.Column> _columnsCallLogTable = new HashMap<String, TableInfo.Column>(5);
        // column_id is this table's only key column, so column_number may repeat.
        _columnsCallLogTable.put("column_id", new TableInfo.Column("column_id", "INTEGER", true, 1));
        _columnsCallLogTable.put("column_number", new TableInfo.Column("column_number", "TEXT", true, 0));
        _columnsCallLogTable.put("column_name", new TableInfo.Column("column_name", "TEXT", false, 0));
        _columnsCallLogTable.put("column_date", new TableInfo.Column("column_date", "INTEGER", false, 0));
        _columnsCallLogTable.put("column_status", new TableInfo.Column("column_status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallLogTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallLogTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallLogTable = new TableInfo("call_log_table", _columnsCallLogTable, _foreignKeysCallLogTable, _indicesCallLogTable);
        final TableInfo _existingCallLogTable = TableInfo.read(_db, "call_log_table");
        if (! _infoCallLogTable.equals(_existingCallLogTable)) {
          throw new IllegalStateException("Migration didn't properly handle call_log_table(com.callavio.callblocker.database.CallLog).\n"
                  + " Expected:\n" + _infoCallLogTable + "\n"
                  + " Found:\n" + _existingCallLogTable);
        }
      }
    }, "abbe15eb8910e52afa35eb2db7918329", "7d797b1a5b4616964bc1130b9c27d16a");
    // Builds the SQLite helper through the configured factory, passing the file name and the
    // RoomOpenHelper callback so creation and validation run when the database opens.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public BlacklistDao getBlacklistDao() {
    // The unlocked read serves later calls, and the second check under synchronized(this) stops
    // two threads from each building a DAO.
    if (blacklistDao != null) {
      return blacklistDao;
    } else {
      synchronized(this) {
        if(blacklistDao == null) {
          blacklistDao = new BlacklistItemDaoImpl(this);
        }
        return blacklistDao;
      }
    }
  }

  @Override
  public CallLogDao getCallLogDao() {
    // Same double-checked lazy creation as getBlacklistDao.
    if (callLogDao != null) {
      return callLogDao;
    } else {
      synchronized(this) {
        if(callLogDao == null) {
          callLogDao = new CallLogDaoImpl(this);
        }
        return callLogDao;
      }
    }
  }

  @Override
  public WhitelistContactDao getWhitelistDao() {
    // Same double-checked lazy creation as getBlacklistDao.
    if (whitelistDao != null) {
      return whitelistDao;
    } else {
      synchronized(this) {
        if(whitelistDao == null) {
          whitelistDao = new WhitelistContactDaoImpl(this);
        }
        return whitelistDao;
      }
    }
  }
}
