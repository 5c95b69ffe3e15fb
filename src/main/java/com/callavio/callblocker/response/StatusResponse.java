/*
 * Holds the status code that Gson reads from the capitalised key StatusCode, kept as text.
 */
package com.callavio.callblocker.response;

import com.google.gson.annotations.SerializedName;

public class StatusResponse {
    @SerializedName("StatusCode")
    private String statusCode;

    public String getStatusCode() {
        return statusCode;
    }
}
