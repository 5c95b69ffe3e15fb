/*
 * Gson body carrying only an email address, under the key email.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;

public class EmailRequest {
    @SerializedName("email")
    final String email;

    public EmailRequest(String email) {
        this.email = email;
    }
}
