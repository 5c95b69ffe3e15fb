/*
 * Gson body carrying a phone number and the user id that AppPreferences holds at construction
 * time.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.AppPreferences;

public class PhoneNumberRequest {
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("phoneNumber")
    final String phoneNumber;

    public PhoneNumberRequest(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
