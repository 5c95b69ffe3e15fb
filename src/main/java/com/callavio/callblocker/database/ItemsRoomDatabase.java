/*
 * Declares the Room database holding one table per listed entity and hands out a single
 * process-wide instance stored in the file contacts.db. getInstance uses double-checked locking on
 * a volatile field, so concurrent first calls build the database only once and later calls skip
 * the lock.
 */
package com.callavio.callblocker.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {
        WhitelistContact.class,
        BlacklistItem.class,
        CallLog.class
}, version = 4)
public abstract class ItemsRoomDatabase extends RoomDatabase {

    public abstract WhitelistContactDao getWhitelistDao();
    public abstract BlacklistDao getBlacklistDao();
    public abstract CallLogDao getCallLogDao();

    private static volatile ItemsRoomDatabase instance;

    static ItemsRoomDatabase getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (ItemsRoomDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity. With
                    // destructive fallback, a version change that has no migration drops and
                    // recreates every table, and their rows are lost.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            ItemsRoomDatabase.class,
                            "contacts.db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }
}
