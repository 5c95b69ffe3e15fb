/*
 * Gson body for registration: an email, a password, its confirmation and a code, each passed
 * through as given, with no check here that the two passwords match.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {
    @SerializedName("email")
    final String email;
    @SerializedName("password")
    final String password;
    @SerializedName("confirmPassword")
    final String confirmPassword;
    @SerializedName("code")
    final String code;

    public RegisterRequest(String email, String password, String confirmPassword, String code) {
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.code = code;
    }
}
