/*
 * Holds one blocked phone number both as a row of the blacklist table and as the JSON object
 * exchanged with the backend, with the Room column name and Gson key given per field. Instances
 * are filled once through the constructor and read through getters, since there are no setters,
 * and toString joins all fields for log output.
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

@Entity(tableName = "blacklist_items_table")
public class BlacklistItem {
    /**
     * The phone number is the primary key, so an insert with the replace strategy overwrites the
     * row that has the same number rather than adding a second one.
     */
    @NonNull
    @SerializedName("phoneNumber")
    @ColumnInfo(name = "column_number")
    @PrimaryKey
    private String phoneNumber;

    @Nullable
    @SerializedName("name")
    @ColumnInfo(name = "column_name")
    private String name;

    @NonNull
    @SerializedName("reason")
    @ColumnInfo(name = "column_reason")
    private String reason;

    @Nullable
    @SerializedName("notes")
    @ColumnInfo(name = "column_notes")
    private String notes;

    /**
     * Stored through DateConverter in a numeric column; the DAO writes SQL NULL whenever the
     * converter returns null and reads NULL back as a null Long passed to the converter.
     */
    @Nullable
    @SerializedName("dateTime")
    @ColumnInfo(name = "column_date")
    @TypeConverters(DateConverter.class)
    private Date dateTime;

    /**
     * Has no SerializedName, so Gson maps it by its field name source; being a primitive int it is
     * always stored and never NULL.
     */
    @ColumnInfo(name = "column_source")
    private int source;

    public BlacklistItem(@NonNull String phoneNumber, @Nullable String name, @NonNull String reason, @Nullable String notes, @Nullable Date dateTime, int source) {
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.reason = reason;
        this.notes = notes;
        this.dateTime = dateTime;
        this.source = source;
    }

    @Nullable
    public Date getDateTime() {
        return dateTime;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getNotes() {
        return notes;
    }

    @NonNull
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @NonNull
    public String getReason() {
        return reason;
    }

    public int getSource() {
        return source;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("BlacklistItem: name=").append(getName());
        stringBuilder.append(", phone number=").append(getPhoneNumber());
        stringBuilder.append(", reason=").append(getReason());
        stringBuilder.append(", notes").append(getNotes());
        stringBuilder.append(", date=").append(DateFormatter.formatLogTime(getDateTime()));
        stringBuilder.append(", source=").append(getSource());
        return stringBuilder.toString();
    }
}
