/*
 * Turns phone-state broadcasts into calls on the shared CallStateManager. A ringing state starts a
 * call with the incoming number, and the next idle or off-hook state after ringing resets the
 * manager. A static flag links the two broadcasts, so a reset only follows a ringing event. While
 * the manager reports an active call, every received intent is also sent to the remote logger,
 * with its phone-number extras masked.
 */
package com.callavio.callblocker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.callavio.callblocker.service.CallStateManager;
import com.callavio.callblocker.util.CallLogger;

/**
 * Receives phone state changes and forwards ringing and call end to the call state manager
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Static so the value carries from the ringing broadcast to the later idle or off-hook one; it
     * is cleared once the reset is sent.
     */
    private static boolean wasRinging;
    //The debug tag for this class
    private static final String TAG = PhoneCallReceiver.class.getSimpleName();

    /**
     * Helper method to convert a bundle to a string representation for debugging.
     *
     * @param intent source intent
     * @return string representation of the bundle data in the intent
     */
    private static String bundleToString(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Null means the intent has no extras; string concatenation in onReceive then prints it as
        // the word null.
        if (bundle == null) return null;

        StringBuilder stringBuilder = new StringBuilder();
        for(String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if(stringBuilder.length() != 0) {
                stringBuilder.append(", ");
            }

            String valueStr = value != null ? value.toString() : "null";
            // Only the two phone-number extras are masked; every other value is written as its
            // toString text.
            if(value != null && (TelephonyManager.EXTRA_INCOMING_NUMBER.equals(key) || Intent.EXTRA_PHONE_NUMBER.equals(key))) {
                valueStr = CallLogger.maskNumber(valueStr);
            }

            stringBuilder.append(key).append("=").append(valueStr);
        }

        return "Bundle[{" + stringBuilder.toString() + "}]";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Extras are dumped only while the manager reports an active call.
        if(CallStateManager.getInstance().isCallActive()) {
            CallLogger.RemoteLogger.debug(TAG, "onReceive: action: " + action + ", extras: " + bundleToString(intent));
        }

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            Bundle bundle = intent.getExtras();
            if(bundle == null) return;

            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                wasRinging = true;
                // Bundle.getString returns null when the number extra is absent, so onCallStarted
                // can receive null.
                String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                CallStateManager.getInstance().onCallStarted(incomingNumber);
            } else if((TelephonyManager.EXTRA_STATE_IDLE.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) && wasRinging) {
                wasRinging = false;
                CallStateManager.getInstance().reset();
            }
        }
    }
}
