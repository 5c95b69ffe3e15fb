/*
 * Room query interface for whitelist_contacts_table. Inserts replace any entry with the same
 * number, and deletes match by the number primary key.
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
public interface WhitelistContactDao {
    @Query("SELECT COUNT(*) FROM " + WhitelistContact.TABLE_NAME)
    int count();

    @Query("SELECT * FROM " + WhitelistContact.TABLE_NAME + " ORDER BY column_date DESC")
    LiveData<List<WhitelistContact>> getAllLiveData();

    @Delete
    void delete(WhitelistContact... whitelistContacts);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(WhitelistContact... whitelistContacts);

    /**
     * The argument is a LIKE pattern, so % and _ act as wildcards.
     */
    @Query("SELECT * FROM " + WhitelistContact.TABLE_NAME + " WHERE column_number LIKE :number")
    List<WhitelistContact> searchByNumber(String number);

    /**
     * Newest dated entries come first; undated ones are excluded, and count caps the result.
     */
    @Query("SELECT * FROM " + WhitelistContact.TABLE_NAME + " WHERE column_date IS NOT NULL " +
            "ORDER BY column_date DESC LIMIT :count")
    List<WhitelistContact> loadRecent(int count);

    @Query("DELETE FROM " + WhitelistContact.TABLE_NAME)
    void deleteAll();
}
