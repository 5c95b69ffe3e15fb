/*
 * One whitelist entry, stored by Room in whitelist_contacts_table and mapped to JSON by Gson. The
 * phone number is the primary key, so each number appears at most once, and inserting the same
 * number replaces the old entry under the DAO's REPLACE strategy.
 */
package com.callavio.callblocker.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.DateFormatter;

import java.util.Date;

@Entity(tableName = WhitelistContact.TABLE_NAME)
public class WhitelistContact {
    public static final String TABLE_NAME = "whitelist_contacts_table";

    @PrimaryKey
    @NonNull
    @SerializedName("phoneNumber")
    @ColumnInfo(name = "column_number")
    private String number;

    @Nullable
    @SerializedName("name")
    @ColumnInfo(name = "column_name")
    private String name;

    /**
     * Stored as epoch milliseconds via DateConverter. Entries with no date drop out of loadRecent
     * and sort after dated ones in getAllLiveData.
     */
    @Nullable
    @SerializedName("dateTime")
    @ColumnInfo(name = "column_date")
    @TypeConverters(DateConverter.class)
    private Date date;

    /**
     * An integer code with no serialized name, so Gson reads and writes it under the field name
     * "source".
     */
    @ColumnInfo(name = "column_source")
    private int source;

    public WhitelistContact(@NonNull String number, @Nullable String name, @Nullable Date date,
                            int source) {
        this.number = number;
        this.name = name;
        this.date = date;
        this.source = source;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    /**
     * Имя контакта
     */
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * Телефонный номер
     */
    @NonNull
    public String getNumber() {
        return number;
    }

    /**
     * Источник номера
     */
    public int getSource() {
        return this.source;
    }


    @Override
    public String toString() {
        return "WhitelistContact: name=" + getName()
                + ", phone number=" + getNumber()
                + ", date=" + DateFormatter.formatLogTime(getDate())
                + ", source=" + getSource();
    }
}
