/*
 * Declares the Room queries on call_log_table; all of them except getAllLiveData return their
 * result directly to the caller.
 */
package com.callavio.callblocker.database;

import androidx.lifecycle.LiveData;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CallLogDao {
    /**
     * REPLACE overwrites an existing row whose primary key matches instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CallLog... callLog);

    @Query("DELETE FROM call_log_table")
    void deleteAll();

    @Delete
    void delete(CallLog... callLog);

    @Query("SELECT * FROM call_log_table WHERE column_number LIKE :number")
    List<CallLog> findByNumber(String number);

    /**
     * Rows without a date are excluded here and in getLatest, while getAllLiveData returns every
     * row ordered by id.
     */
    @Query("SELECT * FROM call_log_table WHERE column_date IS NOT NULL ORDER BY column_date DESC")
    List<CallLog> getAll();

    @Query("SELECT * FROM call_log_table ORDER BY column_id DESC")
    LiveData<List<CallLog>> getAllLiveData();

    @Query("SELECT * FROM call_log_table WHERE column_date IS NOT NULL ORDER BY column_date DESC LIMIT :count")
    List<CallLog> getLatest(int count);

    @Query("SELECT COUNT(*) FROM call_log_table")
    int count();

    /**
     * Counts only rows whose status is 2 or 3 and whose date is at or after the given value, which
     * must use the same unit as column_date.
     */
    @Query("SELECT COUNT(*) FROM call_log_table WHERE column_status IN (2,3) AND column_date >= :date")
    int countSince(long date);
}
