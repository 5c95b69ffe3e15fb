/*
 * Holds account fields that Gson serializes under the keys given in the annotations. All fields
 * are final, so changing the password means building a new request from an old one.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;

public class AccountRequest {
    @SerializedName("email")
    final String email;
    @SerializedName("password")
    final String password;
    @SerializedName("phoneNumber")
    final String phoneNumber;
    @SerializedName("phoneNumber2")
    final String phoneNumber2;
    @SerializedName("voiceMail")
    final String voiceMail;
    @SerializedName("voiceMail2")
    final String voiceMail2;

    /**
     * Copies every field of original except the password, which is replaced by the given one.
     */
    public AccountRequest(AccountRequest original, String password) {
        this(
                original.email,
                password,
                original.phoneNumber,
                original.voiceMail,
                original.phoneNumber2,
                original.voiceMail2
        );
    }

    /**
     * Note the argument order: the phone number comes before the password here but after it in the
     * six-argument constructor. The second phone number and second voicemail are left null.
     */
    public AccountRequest(String email, String phoneNumber, String password, String voiceMail) {
        this.email = email;
        this.password = password;
        this.phoneNumber = phoneNumber;
        this.voiceMail = voiceMail;
        this.phoneNumber2 = null;
        this.voiceMail2 = null;
    }

    public AccountRequest(String email, String password, String phoneNumber, String voiceMail, String phoneNumber2, String voiceMail2) {
        this.email = email;
        this.password = password;
        this.phoneNumber = phoneNumber;
        this.voiceMail = voiceMail;
        this.phoneNumber2 = phoneNumber2;
        this.voiceMail2 = voiceMail2;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneNumber2() {
        return phoneNumber2;
    }

    public String getVoiceMail() {
        return voiceMail;
    }

    public String getVoiceMail2() {
        return voiceMail2;
    }
}
