/*
 * Body pairing a phone number with an optional name, plus the stored user id, for Gson
 * serialization.
 */
package com.callavio.callblocker.api.request;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.AppPreferences;

public class ContactRequest {
    /**
     * Taken from AppPreferences at construction time.
     */
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("phoneNumber")
    final String phoneNumber;
    @SerializedName("name")
    final String name;

    public ContactRequest(String phoneNumber, @Nullable String name) {
        this.phoneNumber = phoneNumber;
        this.name = name;
    }
}
