/*
 * Gson body for signing in with an email and a password, each sent under its own key.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("email")
    final String email;
    @SerializedName("password")
    final String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
