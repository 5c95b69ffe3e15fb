/*
 * Gson body for signing in with a phone number instead of an email, plus the password.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;

public class PhoneLoginRequest {
    @SerializedName("phoneNumber")
    final String phoneNumber;
    @SerializedName("password")
    final String password;

    public PhoneLoginRequest(String phoneNumber, String password) {
        this.phoneNumber = phoneNumber;
        this.password = password;
    }
}
