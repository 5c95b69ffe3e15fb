/*
 * Implements the call-log DAO over Room. The constructor prepares the insert, delete-by-id and
 * delete-all statements. Each query method acquires a RoomSQLiteQuery, runs it, maps the cursor
 * rows to CallLog through DateConverter, and releases the cursor and query in finally. Writes run
 * inside a database transaction that is marked successful only after the statement finishes, so a
 * failure rolls back the whole batch. getAllLiveData instead returns LiveData that re-runs its
 * query on Room's query executor whenever call_log_table is invalidated.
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

public final class CallLogDaoImpl implements CallLogDao {
    private final RoomDatabase database;

    /**
     * Its SQL uses INSERT OR REPLACE, so a row whose id already exists overwrites that row instead
     * of failing.
     */
    private final EntityInsertionAdapter<CallLog> insertAdapter;

    /**
     * Deletes match on column_id only, so the other fields of the passed CallLog are ignored.
     */
    private final EntityDeletionOrUpdateAdapter<CallLog> deleteAdapter;

    /**
     * A reusable compiled statement: callers must acquire it and release it after use so it can be
     * shared.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public CallLogDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<CallLog>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns id 0 into NULL so SQLite assigns a fresh rowid. For example,
                // a CallLog with id 0 is appended as a new row, while one with id 7 replaces row
                // 7.
                return "INSERT OR REPLACE INTO `call_log_table`(`column_id`,`column_number`,`column_name`,`column_date`,`column_status`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallLog value) {
                // Bind indexes follow the column order in the SQL: 1 id, 2 number, 3 name, 4 date,
                // 5 status. A null name or date is bound as SQL NULL.
                stmt.bindLong(1, value.getId());
                if (value.getNumber() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getNumber());
                }
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                // The Date becomes epoch milliseconds; a null date stays NULL, so getAll and
                // getLatest later filter that row out.
                final Long _tmp = DateConverter.toTimestamp(value.getDate());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                stmt.bindLong(5, value.getStatus());
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<CallLog>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `call_log_table` WHERE `column_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallLog value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM call_log_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(CallLog... callLogs) {
        // All passed rows go in one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of the batch.
        database.beginTransaction();
        try {
            insertAdapter.insert(callLogs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void delete(CallLog... callLogs) {
        database.beginTransaction();
        try {
            // handleMultiple binds and runs the delete once per CallLog; a row whose id matches
            // nothing changes nothing.
            deleteAdapter.handleMultiple(callLogs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it returns to the shared pool even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM call_log_table";
        // No arguments to bind. The query object comes from Room's pool and must be released,
        // which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
            // COUNT(*) yields one row; the moveToFirst check only guards an empty cursor by
            // returning 0.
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
    public int countSince(long date) {
        // The date is compared as epoch milliseconds. For date 1000, a row with column_date 1000
        // counts but one with 999 does not, and rows with a NULL date never match.
        final String _sql = "SELECT COUNT(*) FROM call_log_table WHERE column_status IN (2,3) AND column_date >= ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, date);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _result;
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
    public List<CallLog> getAll() {
        // Rows with no date are excluded, and the newest date comes first.
        final String _sql = "SELECT * FROM call_log_table WHERE column_date IS NOT NULL ORDER BY column_date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("column_id");
            final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("column_status");
            // getCount sizes the list up front. Column indexes are looked up once by name, so the
            // loop does not depend on column order.
            final List<CallLog> _result = new ArrayList<CallLog>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CallLog _item;
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                final String _tmpName = _cursor.getString(_cursorIndexOfName);
                final Long _tmp;
                // isNull is checked before getLong so that a NULL column maps to a null Date
                // rather than to whatever getLong returns for NULL.
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate = DateConverter.toDate(_tmp);
                final int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _item = new CallLog(_tmpId,_tmpNumber,_tmpName,_tmpDate,_tmpStatus);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<CallLog> getLatest(int count) {
        // count is bound into LIMIT. For count 5 the five newest dated rows come back; 0 returns
        // an empty list, and in SQLite a negative value removes the limit.
        final String _sql = "SELECT * FROM call_log_table WHERE column_date IS NOT NULL ORDER BY column_date DESC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, count);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("column_id");
            final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("column_status");
            final List<CallLog> _result = new ArrayList<CallLog>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CallLog _item;
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                final String _tmpName = _cursor.getString(_cursorIndexOfName);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate = DateConverter.toDate(_tmp);
                final int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _item = new CallLog(_tmpId,_tmpNumber,_tmpName,_tmpDate,_tmpStatus);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<CallLog> findByNumber(String number) {
        // The argument is a LIKE pattern, so % and _ act as wildcards. A null argument binds NULL,
        // which matches no row.
        final String _sql = "SELECT * FROM call_log_table WHERE column_number LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (number == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, number);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("column_id");
            final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("column_status");
            final List<CallLog> _result = new ArrayList<CallLog>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CallLog _item;
                final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                final String _tmpName = _cursor.getString(_cursorIndexOfName);
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                final Date _tmpDate = DateConverter.toDate(_tmp);
                final int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _item = new CallLog(_tmpId,_tmpNumber,_tmpName,_tmpDate,_tmpStatus);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<CallLog>> getAllLiveData() {
        // Unlike getAll, this keeps undated rows and orders by id, so the newest insert comes
        // first.
        final String _sql = "SELECT * FROM call_log_table ORDER BY column_id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // ComputableLiveData runs compute on the query executor once the LiveData becomes active,
        // and again after each invalidate.
        return new ComputableLiveData<List<CallLog>>(database.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<CallLog> compute() {
                // The observer is registered on the first compute only, so later recomputes do not
                // add more observers; any write to call_log_table triggers a new query. The tracker
                // holds it weakly, so it goes with this live data once nothing holds that.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("call_log_table") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The cursor is closed after each compute, but the query itself is kept for later
                // recomputes.
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("column_id");
                    final int _cursorIndexOfNumber = _cursor.getColumnIndexOrThrow("column_number");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("column_name");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("column_date");
                    final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("column_status");
                    final List<CallLog> _result = new ArrayList<CallLog>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CallLog _item;
                        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
                        final String _tmpName = _cursor.getString(_cursorIndexOfName);
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDate);
                        }
                        final Date _tmpDate = DateConverter.toDate(_tmp);
                        final int _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                        _item = new CallLog(_tmpId,_tmpNumber,_tmpName,_tmpDate,_tmpStatus);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The shared query is released only when this object is finalized, because every
            // recompute reuses it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();

    }
}
