/*
 * Stores whitelist contacts in the SQLite table whitelist_contacts_table through Room. Write
 * adapters and the delete-all statement are built once in the constructor and reused. Each write
 * runs in its own transaction. One-shot reads acquire a pooled RoomSQLiteQuery, map every cursor
 * row to a WhitelistContact, then close the cursor and release the query. Stored longs are turned
 * back into a Date through DateConverter. getAllLiveData instead returns an observable list, which
 * is recomputed on the query executor whenever the table is written.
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

public final class WhitelistContactDaoImpl implements WhitelistContactDao {
  /**
   * Every statement, transaction and invalidation tracker comes from this one database handle.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter<WhitelistContact> __insertionAdapterOfWhitelistContact;

  private final EntityDeletionOrUpdateAdapter<WhitelistContact> __deletionAdapterOfWhitelistContact;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WhitelistContactDaoImpl(RoomDatabase database) {
    this.database = database;
    // INSERT OR REPLACE means a row that clashes with a unique or primary key is replaced rather
    // than rejected. Inserting an existing number again overwrites its name, date and source.
    this.__insertionAdapterOfWhitelistContact = new EntityInsertionAdapter<WhitelistContact>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `whitelist_contacts_table`(`column_number`,`column_name`,`column_date`,`column_source`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, WhitelistContact value) {
        // Nullable strings must go through bindNull, because bindString does not accept null.
        if (value.getNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getNumber());
        }
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        final Long _tmp;
        // The Date is stored as a Long. A null result is bound as SQL NULL, which keeps such rows
        // out of loadRecent.
        _tmp = DateConverter.toTimestamp(value.getDate());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        // The source is a primitive int, so it is always bound and is never NULL.
        statement.bindLong(4, value.getSource());
      }
    };
    // Only the number is bound, so the other fields of the contact passed in have no effect on
    // which row is removed.
    this.__deletionAdapterOfWhitelistContact = new EntityDeletionOrUpdateAdapter<WhitelistContact>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `whitelist_contacts_table` WHERE `column_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, WhitelistContact value) {
        if (value.getNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getNumber());
        }
      }
    };
    // A SharedSQLiteStatement reuses one compiled statement, so each acquire must be paired with a
    // release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM whitelist_contacts_table";
        return _query;
      }
    };
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction starts. The finally block releases it even
    // if the delete throws.
    final SupportSQLiteStatement stmt = __preparedStmtOfDeleteAll.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      // Without this call, endTransaction rolls the delete back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      __preparedStmtOfDeleteAll.release(stmt);
    }
  }

  @Override
  public List<WhitelistContact> searchByNumber(String number) {
    // The argument is bound as it is given, with no wildcards added. "123" matches only a number
    // equal to "123", while a caller passing "%123" gets every number ending in 123. A null
    // argument makes LIKE yield NULL, so no rows come back.
    final String _sql = "SELECT * FROM whitelist_contacts_table WHERE column_number LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (number == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, number);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow fails at
      // once if a column is missing.
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("column_source");
      final List<WhitelistContact> _result = new ArrayList<WhitelistContact>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WhitelistContact _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpDate;
        final Long _tmp;
        // isNull is checked first because getLong returns 0 for NULL, which would turn a missing
        // date into the epoch.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final int _tmpSource;
        _tmpSource = _cursor.getInt(_cursorIndexOfSource);
        _item = new WhitelistContact(_tmpNumber,_tmpName,_tmpDate,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The list is fully built before this point. The cursor is still closed and the query
      // returned to the pool if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM whitelist_contacts_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _result;
      // COUNT(*) always returns one row; the fallback of 0 covers an empty cursor.
      if (_cursor.moveToFirst()) {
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

  @Override
  public void delete(WhitelistContact... contacts) {
    database.beginTransaction();
    try {
      __deletionAdapterOfWhitelistContact.handleMultiple(contacts);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<List<WhitelistContact>> getAllLiveData() {
    // Rows come newest first. In a descending sort, SQLite places NULL dates last.
    final String _sql = "SELECT * FROM whitelist_contacts_table ORDER BY column_date DESC";
    // The query is acquired once and kept for the LiveData's lifetime, because compute runs again
    // after each invalidation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs on Room's query executor, not the caller's thread. It runs when the LiveData
    // becomes active and again after each invalidate.
    return new ComputableLiveData<List<WhitelistContact>>(database.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<WhitelistContact> compute() {
        // The observer is registered only on the first compute. Any later write to the table calls
        // invalidate, which triggers a recompute and a new list.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("whitelist_contacts_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          database.getInvalidationTracker().addObserver(_observer);
        }
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("column_source");
          final List<WhitelistContact> _result = new ArrayList<WhitelistContact>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final WhitelistContact _item;
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final Date _tmpDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpDate = DateConverter.toDate(_tmp);
            final int _tmpSource;
            _tmpSource = _cursor.getInt(_cursorIndexOfSource);
            _item = new WhitelistContact(_tmpNumber,_tmpName,_tmpDate,_tmpSource);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query stays acquired for later recomputes.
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
  public void insertOrReplace(WhitelistContact... contacts) {
    database.beginTransaction();
    try {
      // Each contact gets its own INSERT OR REPLACE within one transaction, so a failure part-way
      // leaves none of them stored.
      __insertionAdapterOfWhitelistContact.insert(contacts);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<WhitelistContact> loadRecent(int limit) {
    // Rows without a date are excluded, and at most limit of the newest rows are returned; limit 5
    // gives up to five. SQLite treats a negative LIMIT as no limit, and a limit of 0 returns
    // nothing.
    final String _sql = "SELECT * FROM whitelist_contacts_table WHERE column_date IS NOT NULL ORDER BY column_date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("column_source");
      final List<WhitelistContact> _result = new ArrayList<WhitelistContact>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WhitelistContact _item;
        final String _tmpNumber;
        _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Date _tmpDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        final int _tmpSource;
        _tmpSource = _cursor.getInt(_cursorIndexOfSource);
        _item = new WhitelistContact(_tmpNumber,_tmpName,_tmpDate,_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
