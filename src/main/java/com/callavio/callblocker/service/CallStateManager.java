/*
 * Tracks the state of the current call for the whole process and routes each call event either to
 * CallManager or, while a verification run is active, to the CallVerifier it created. init() must
 * run once before getInstance(), which throws until then. The synchronized event methods
 * (onCallStarted, onNumberChanged, onCallEnded, reset) update the pending and finishing flags, and
 * isCallActive reads those flags. A persisted incoming-calls counter stops growing past
 * MAX_INCOMING_CALLS_COUNT, after which pending calls no longer count as active unless verifying.
 * startVerification switches CallManager into blocking mode until the verifier reports back, then
 * restores it and passes the result to the caller's listener.
 */
package com.callavio.callblocker.service;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.util.AppPreferences;

import java.util.Objects;

public class CallStateManager {

    /**
     * Limit for the persisted counter: on the 16th counted call the stored value reads 15 and is
     * written as 16, and from then on isCallActive is false for pending calls unless verifying.
     */
    private static final int MAX_INCOMING_CALLS_COUNT = 15;

    private static final String EMPTY_NUMBER = "";

    /**
     * Only set by init(); getInstance() throws until then.
     */
    private static CallStateManager instance;
    /**
     * Non-null only between startVerification and the verifier's result callback, which sets it
     * back to null.
     */
    private CallVerifier verifier;
    private boolean callPending;
    private boolean callFinishing;
    private String currentNumber;
    private int incomingCallsCount;
    private boolean verifying;
    private CallVerifier.VerifierResultListener listener;

    public static CallStateManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call state manager is not initialized, call init(...) method first.");
        }

        return instance;
    }

    /**
     * Only the first call constructs the instance; later calls return without replacing it, so the
     * state fields survive repeated init() calls.
     */
    public static void init() {
        if (instance == null) {
            synchronized (CallStateManager.class) {
                if (instance == null) {
                    instance = new CallStateManager();
                }
            }
        }
    }

    /**
     * While verifying, the end event goes to the verifier instead of CallManager, so test calls
     * never reach normal call handling.
     */
    private void notifyCallEnded() {
        if (!verifying) {
            CallManager.getInstance().onEndCallEvent();
        } else {
            verifier.onCallEnded();
        }
    }

    /**
     * Outside verification, CallManager is told only when AppFeatures reports enabled; during
     * verification the verifier receives every event regardless of that flag.
     */
    private void notifyIncomingCall(String phoneNumber, boolean isPreNotification) {
        if (!verifying) {
            if (AppFeatures.getInstance().isEnabled()) {
                CallManager.getInstance().onIncomingCall(phoneNumber, isPreNotification);
            }
        } else {
            verifier.onIncomingCall(phoneNumber, isPreNotification);
        }
    }

    /**
     * Cuts the number at the first character PhoneNumberUtils treats as starting a post-dial
     * sequence, e.g. "5551234,99" becomes "5551234" because ',' is a pause; a number without one
     * is returned whole, and null stays null.
     */
    private String stripPostDial(String number) {
        if (number != null) {
            int indexOfPostDial = number.length();
            for (int i = 0; i < number.length(); i++) {
                if (PhoneNumberUtils.isStartsPostDial(number.charAt(i))) {
                    indexOfPostDial = i;
                    break;
                }
            }
            number = number.substring(0, indexOfPostDial);
        }

        return number;
    }

    private void incrementIncomingCallsCount() {
        // Once past MAX_INCOMING_CALLS_COUNT the stored counter is no longer read or written.
        if (incomingCallsCount > MAX_INCOMING_CALLS_COUNT) {
            return;
        }

        // The count is kept in preferences, so it survives restarts; it is capped at
        // MAX_INCOMING_CALLS_COUNT + 1.
        incomingCallsCount = AppPreferences.getInstance().getIncomingCallsCount();

        // The guard stops the stored value at MAX_INCOMING_CALLS_COUNT + 1: a stored 15 becomes
        // 16, and the next call returns early at the first check.
        if (incomingCallsCount <= MAX_INCOMING_CALLS_COUNT) {
            AppPreferences.getInstance().setIncomingCallsCount(++incomingCallsCount);
        }
    }

    public boolean isCallActive() {
        // && binds tighter than ||, so verifying alone makes this true, and a pending call counts
        // only while the counter is within the limit.
        return callPending && incomingCallsCount <= MAX_INCOMING_CALLS_COUNT || verifying;
    }

    synchronized boolean isCallFinishing() {
        return callFinishing;
    }

    public boolean isVerifying() {
        return verifying;
    }

    /**
     * Notifies the end even when no call is pending, then clears every per-call flag so the next
     * onCallStarted or onNumberChanged starts fresh.
     */
    public synchronized void reset() {
        notifyCallEnded();
        callFinishing = false;
        callPending = false;
        currentNumber = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    synchronized void onCallEnded() {
        // onCallStarted sets callFinishing, and only reset clears it, so a call begun through
        // onCallStarted is ended by reset rather than here.
        if (!callFinishing && callPending) {
            notifyCallEnded();
            callPending = false;
            currentNumber = null;
        }
    }

    public synchronized void onCallStarted(String phoneNumber) {
        // Withheld is decided on the raw number before stripping and only on API 28+; a withheld
        // call is stored as the empty string and reported with the pre-notification flag set.
        boolean isWithheld = TextUtils.isEmpty(phoneNumber) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ;
        // Strip post-dial (pause/wait) characters from the number
        phoneNumber = stripPostDial(phoneNumber);

        currentNumber = isWithheld ? EMPTY_NUMBER : phoneNumber;
        callPending = true;
        callFinishing = true;

        incrementIncomingCallsCount();

        notifyIncomingCall(phoneNumber, isWithheld);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    synchronized void onNumberChanged(String newPhoneNumber) {
        // Objects.equals treats two nulls as equal, so only a real change fires an event; if no
        // call was pending, the change also starts one and counts it.
        if (!Objects.equals(currentNumber, newPhoneNumber)) {
            notifyIncomingCall(newPhoneNumber, false);
            currentNumber = newPhoneNumber;
            if (!callPending) {
                callPending = true;
                incrementIncomingCallsCount();
            }
        }
    }

    /**
     * Outgoing calls are forwarded only and change none of this class's call state.
     */
    public void onOutgoingCall(String number) {
        if (!verifying) {
            if (AppFeatures.getInstance().isEnabled()) {
                CallManager.getInstance().onOutgoingCall(number);
            }
        } else {
            verifier.onOutgoingCall(number);
        }
    }

    /**
     * The listener is replaced even when a run is already in progress, so the latest caller
     * receives that run's result and the earlier one gets nothing.
     */
    public void startVerification(Context context, CallVerifier.VerifierResultListener listener) {
        this.listener = listener;
        if (!verifying) {
            verifying = true;

            CallManager.getInstance().applyBlockingMode(context, true);
            // The callback clears verifying and verifier before calling the listener, so a
            // listener that starts a new verification gets a fresh run; the listener is dropped
            // after one result.
            verifier = new CallVerifier((incomingStatus, outgoingStatus) -> {
                verifying = false;
                CallManager.getInstance().applyBlockingMode(context, false);
                verifier = null;
                if (this.listener != null) {
                    this.listener.onResult(incomingStatus, outgoingStatus);
                    this.listener = null;
                }
            });

            verifier.start(context);
        }
    }
}
