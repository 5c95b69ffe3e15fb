/*
 * Gson body asking for a check on a phone number. It says whether the number is a contact and
 * carries the operator id and purchase token, and the user id comes from AppPreferences at
 * construction.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.AppPreferences;

public class SubscriptionCheckRequest {
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("phoneNumber")
    final String phoneNumber;
    @SerializedName("isContact")
    final boolean isContact;
    /**
     * A constant, so every request sends this field as true.
     */
    @SerializedName("needCheckSubscriptionStatus")
    final boolean needCheckSubscriptionStatus = true;
    @SerializedName("operatorId")
    final String operatorId;
    @SerializedName("purchaseToken")
    final String purchaseToken;

    public SubscriptionCheckRequest(String phoneNumber, boolean isContact, String operatorId, String purchaseToken) {
        this.phoneNumber = phoneNumber;
        this.isContact = isContact;
        this.operatorId = operatorId;
        this.purchaseToken = purchaseToken;
    }
}
