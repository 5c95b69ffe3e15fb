/*
 * Gson body sending a non-null message text together with the user id read from AppPreferences
 * when the object is built.
 */
package com.callavio.callblocker.api.request;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.AppPreferences;

public class MessageRequest {
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("message")
    final String message;

    public MessageRequest(@NonNull String message) {
        this.message = message;
    }
}
