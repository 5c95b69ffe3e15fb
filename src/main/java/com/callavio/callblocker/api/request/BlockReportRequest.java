/*
 * Body for reporting a blocked number; Gson sends the stored user id, the number, a reason and
 * optional notes.
 */
package com.callavio.callblocker.api.request;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.AppPreferences;

public class BlockReportRequest {
    /**
     * Read from AppPreferences when the object is constructed, not when it is serialized.
     */
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("phoneNumber")
    final String phoneNumber;
    @SerializedName("reason")
    final String reason;
    @SerializedName("notes")
    final String notes;

    public BlockReportRequest(String phoneNumber, String reason, @Nullable String notes) {
        this.phoneNumber = phoneNumber;
        this.reason = reason;
        this.notes = notes;
    }
}
