/*
 * Parsed by Gson from a verification reply: a status text, an integer subscription status and an
 * optional nested record of the caller's details. Only the verification status has a setter, so
 * callers can overwrite it after parsing.
 */
package com.callavio.callblocker.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class VerificationResponse {
    @SerializedName("verificationStatus")
    private String verificationStatus;
    /**
     * A primitive, so it reads 0 when the key is missing.
     */
    @SerializedName("subscriptionStatus")
    private int subscriptionStatus;
    /**
     * Null when the reply has no additionalInfo object.
     */
    @SerializedName("additionalInfo")
    private CallRecordInfo additionalInfo;


    public CallRecordInfo getAdditionalInfo() {
        return additionalInfo;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setVerificationStatus(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    /**
     * Non-static inner class holding the number, reason, notes, name and time of a call record,
     * each one read-only.
     */
    public class CallRecordInfo {
        @SerializedName("phoneNumber")
        private String phoneNumber;
        @SerializedName("reason")
        private String reason;
        @SerializedName("notes")
        private String notes;
        @SerializedName("name")
        private String name;
        @SerializedName("dateTime")
        private Date dateTime;

        public Date getDateTime() {
            return dateTime;
        }

        public String getName() {
            return name;
        }

        public String getNotes() {
            return notes;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getReason() {
            return reason;
        }

    }
}
