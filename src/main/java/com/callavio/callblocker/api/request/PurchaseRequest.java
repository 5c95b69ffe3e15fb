/*
 * Gson body reporting a purchase by product id and token, with the user id captured from
 * AppPreferences when the request is constructed.
 */
package com.callavio.callblocker.api.request;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.util.AppPreferences;

public class PurchaseRequest {
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("productId")
    final String productId;
    @SerializedName("token")
    final String token;

    public PurchaseRequest(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }
}
