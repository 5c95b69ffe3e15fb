/*
 * One call-log row, stored by Room in call_log_table and mapped to JSON by Gson through the
 * serialized names. The DAO builds instances from cursor rows with the five-argument constructor
 * and writes them back through the getters.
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

@Entity(tableName = CallLog.TABLE_NAME)
public class CallLog {
    public static final String TABLE_NAME = "call_log_table";

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "column_id")
    private int id;

    @NonNull
    @SerializedName("phoneNumber")
    @ColumnInfo(name = "column_number")
    private String number;

    @Nullable
    @SerializedName("name")
    @ColumnInfo(name = "column_name")
    private String name;

    /**
     * Stored as epoch milliseconds via DateConverter. Rows with a null date are skipped by getAll
     * and getLatest but still appear in the live list.
     */
    @Nullable
    @SerializedName("dateTime")
    @ColumnInfo(name = "column_date")
    @TypeConverters(DateConverter.class)
    private Date date;

    /**
     * countSince counts only rows whose status is 2 or 3, the blocked and rejected codes in
     * CallStatus.
     */
    @ColumnInfo(name = "column_status")
    private int status;

    public CallLog(int id, @NonNull String number, @Nullable String name, @Nullable Date date, int status) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.date = date;
        this.status = status;
    }

    public int getId() {
        return id;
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
     * Статус вызова
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "WhitelistContact: name=" + getName()
                + ", phone number=" + getNumber()
                + ", date=" + DateFormatter.formatLogTime(getDate())
                + ", status=" + getStatus();
    }
}
