/*
 * Gson fills these fields from the JSON keys named in the annotations. There are no setters, and a
 * key missing from the response leaves its getter returning null.
 */
package com.callavio.callblocker.response;

import com.google.gson.annotations.SerializedName;

public class NumberSettingsResponse {
    @SerializedName("userId")
    private String userId;
    @SerializedName("twilioNumber")
    private String twilioNumber;
    @SerializedName("voiceMail")
    private String voiceMail;
    @SerializedName("selfTestNumber")
    private String selfTestNumber;

    public String getSelfTestNumber() {
        return selfTestNumber;
    }

    public String getTwilioNumber() {
        return twilioNumber;
    }

    public String getUserId() {
        return userId;
    }

    public String getVoiceMail() {
        return voiceMail;
    }

}
