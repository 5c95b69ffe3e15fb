/*
 * Reports device status along with a snapshot of the app version, manufacturer, model, SDK level
 * and operator id taken at construction. hasDeviceChanged compares that snapshot with the current
 * values. incrementRetryCount carries a retry counter over from an earlier request when the
 * snapshots match.
 */
package com.callavio.callblocker.api.request;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.util.AppPreferences;

public class DeviceStatusRequest {
    @SerializedName("userId")
    final String userId = AppPreferences.getInstance().getUserId();
    @SerializedName("status")
    final String status;
    @SerializedName("appVersion")
    final String appVersion;
    @SerializedName("manufacturer")
    final String manufacturer;
    @SerializedName("model")
    final String model;
    @SerializedName("os")
    final int os;
    @SerializedName("operatorId")
    final String operatorId;
    @SerializedName("message")
    final String message;
    /**
     * Not final: it starts at 0 and is set only by incrementRetryCount.
     */
    @SerializedName("retryCount")
    int retryCount;

    public DeviceStatusRequest(@NonNull String status, @NonNull String message) {
        this.status = status;
        appVersion = "2.1.2";
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        os = Build.VERSION.SDK_INT;
        operatorId = CallManager.getInstance().getOperatorId();
        this.message = message;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getStatus() {
        return status;
    }

    /**
     * True when the manufacturer, model, SDK level or operator id differs from its current value;
     * the app version is not compared.
     */
    public boolean hasDeviceChanged() {
        return !TextUtils.equals(manufacturer, Build.MANUFACTURER)
                || !TextUtils.equals(model, Build.MODEL)
                || os != Build.VERSION.SDK_INT
                || !TextUtils.equals(operatorId, CallManager.getInstance().getOperatorId());

    }

    /**
     * Status, message and user id are ignored in the match. Example: a prev with retryCount 2 and
     * the same device gives 3, while a null prev or a different model leaves the count unchanged.
     */
    public void incrementRetryCount(DeviceStatusRequest prev) {
        if (prev != null
                && TextUtils.equals(appVersion, prev.appVersion)
                && TextUtils.equals(manufacturer, prev.manufacturer)
                && TextUtils.equals(model, prev.model)
                && os == prev.os
                && TextUtils.equals(operatorId, prev.operatorId))
            retryCount = prev.retryCount + 1;
    }
}
