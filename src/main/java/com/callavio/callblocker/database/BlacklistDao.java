/*
 * Room data-access interface for blacklist_items_table, served by getBlacklistDao. getAll returns
 * LiveData that Room refreshes on table changes; the other methods run synchronously and must be
 * called off the main thread.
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
public interface BlacklistDao {

    @Query("SELECT * FROM blacklist_items_table ORDER BY column_name ASC")
    LiveData<List<BlacklistItem>> getAll();

    /**
     * The argument is used as a LIKE pattern, so % or _ in it act as wildcards; without them it
     * matches the stored number text exactly.
     */
    @Query("SELECT * FROM blacklist_items_table WHERE column_number LIKE :number")
    List<BlacklistItem> findByNumber(String number);

    @Delete
    void delete(BlacklistItem... items);

    /**
     * REPLACE means an item whose column_number key already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(BlacklistItem... item);

    @Query("DELETE FROM blacklist_items_table")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM blacklist_items_table")
    int count();
}
