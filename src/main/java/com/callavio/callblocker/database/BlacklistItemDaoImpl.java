/*
 * Implements BlacklistDao against blacklist_items_table using Room's runtime classes. Writes use
 * three helpers built once in the constructor: an insert-or-replace adapter, a delete-by-number
 * adapter and a shared delete-all statement, each run inside a transaction. Reads bind a
 * RoomSQLiteQuery, map every cursor row back into a BlacklistItem by column name, and close the
 * cursor in finally. getAll instead returns LiveData that recomputes on the query executor
 * whenever the table is invalidated.
 */
package com.callavio.callblocker.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class BlacklistItemDaoImpl implements BlacklistDao {
  /**
   * All statements and cursors come from this one database, which is also what lets writes made
   * here invalidate the LiveData returned by getAll.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BlacklistItem> __insertionAdapterOfBlacklistItem;

  private final EntityDeletionOrUpdateAdapter<BlacklistItem> __deletionAdapterOfBlacklistItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BlacklistItemDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlacklistItem = new EntityInsertionAdapter<BlacklistItem>(__db) {
      @Override
      public String createQuery() {
        // Columns are listed in the order the bind method below fills placeholders 1 to 6;
        // changing either side alone shifts values into the wrong columns.
        return "INSERT OR REPLACE INTO `blacklist_items_table`(`column_number`,`column_name`,`column_reason`,`column_notes`,`column_date`,`column_source`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlacklistItem value) {
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoneNumber());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getReason() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getReason());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNotes());
        }
        // The Date is converted to a boxed Long first so that a null result can be bound as SQL
        // NULL instead of being unboxed.
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getDateTime());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        stmt.bindLong(6, value.getSource());
      }
    };
    this.__deletionAdapterOfBlacklistItem = new EntityDeletionOrUpdateAdapter<BlacklistItem>(__db) {
      @Override
      public String createQuery() {
        // Matches on the primary key only, so an item needs just a correct phone number to be
        // deleted; its other fields are ignored.
        return "DELETE FROM `blacklist_items_table` WHERE `column_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BlacklistItem value) {
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoneNumber());
        }
      }
    };
    // Created once and reused: acquire hands out the compiled statement and release returns it,
    // which is why deleteAll releases in finally.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM blacklist_items_table";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // The delete is committed only after setTransactionSuccessful; if executeUpdateDelete throws,
    // endTransaction in finally rolls it back.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<BlacklistItem> findByNumber(final String number) {
    // LIKE makes % and _ in the argument wildcards, so a number such as 555% returns every entry
    // starting with 555; a plain number matches only an equal value.
    final String _sql = "SELECT * FROM blacklist_items_table WHERE column_number LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null number binds NULL, and LIKE NULL is never true, so the result is an empty list.
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved once by name before the loop, so the mapping does not depend
      // on the column order of SELECT *.
      final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("column_number");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
      final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("column_reason");
      final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("column_notes");
      final int _cursorIndexOfDateTime = _cursor.getColumnIndexOrThrow("column_date");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("column_source");
      final List<BlacklistItem> _result = new ArrayList<BlacklistItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpReason;
        _tmpReason = _cursor.getString(_cursorIndexOfReason);
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final Date _tmpDateTime;
        final Long _tmp;
        // getLong returns a primitive and cannot report NULL, so this check keeps a missing date
        // as null rather than turning it into a numeric date.
        if (_cursor.isNull(_cursorIndexOfDateTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDateTime);
        }
        _tmpDateTime = DateConverter.toDate(_tmp);
        final int _tmpSource;
        _tmpSource = _cursor.getInt(_cursorIndexOfSource);
        final BlacklistItem _item;
        _item = new BlacklistItem(_tmpPhoneNumber,_tmpName,_tmpReason,_tmpNotes,_tmpDateTime,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<BlacklistItem>> getAll() {
    final String _sql = "SELECT * FROM blacklist_items_table ORDER BY column_name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The returned LiveData runs compute on Room's query executor when it becomes active and again
    // after each invalidate.
    return new ComputableLiveData<List<BlacklistItem>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<BlacklistItem> compute() {
        // The observer is registered lazily on the first compute and kept for later runs, so each
        // write to blacklist_items_table triggers invalidate and a fresh query.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("blacklist_items_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addObserver(_observer);
        }
        // The same _statement serves every recompute, which is why it is released in finalize
        // rather than after each query.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfPhoneNumber = _cursor.getColumnIndexOrThrow("column_number");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
          final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("column_reason");
          final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("column_notes");
          final int _cursorIndexOfDateTime = _cursor.getColumnIndexOrThrow("column_date");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("column_source");
          final List<BlacklistItem> _result = new ArrayList<BlacklistItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final Date _tmpDateTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateTime);
            }
            _tmpDateTime = DateConverter.toDate(_tmp);
            final int _tmpSource;
            _tmpSource = _cursor.getInt(_cursorIndexOfSource);
            final BlacklistItem _item;
            _item = new BlacklistItem(_tmpPhoneNumber,_tmpName,_tmpReason,_tmpNotes,_tmpDateTime,_tmpSource);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM blacklist_items_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields one row; the fallback to 0 only covers a cursor with no rows.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the deletion adapter, removing the given items by phone number.
   */
  @Override
  public void delete(BlacklistItem... item) {
    // handleMultiple runs the delete once per item inside this single transaction, so either every
    // item is removed or, if one throws, none are.
    __db.beginTransaction();
    try {
      __deletionAdapterOfBlacklistItem.handleMultiple(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrReplace(BlacklistItem... item) {
    __db.beginTransaction();
    try {
      // Because the insert query uses REPLACE, an item whose phone number already exists
      // overwrites the stored row; the whole batch commits together.
      __insertionAdapterOfBlacklistItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
