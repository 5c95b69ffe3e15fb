/*
 * Runs a self-test call that checks whether the device both places and receives calls through the
 * app's call handling, then stores and uploads the outcome. start takes the test number from
 * preferences or fetches it from the backend, then startTest dials it and a state machine advances
 * as CallStateManager forwards events: waiting outgoing, waiting incoming, waiting end call,
 * completed. Each stage arms a Handler timeout that replaces the previous one, and every path ends
 * in onSuccess or onFail, both of which call onResult. onResult derives a status string, stores it
 * as JSON in preferences with a retry count, uploads it and calls the listener. The static checks
 * read that stored result lazily through a shared cache.
 */
package com.callavio.callblocker.service;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.DeviceStatusRequest;
import com.callavio.callblocker.util.AppPreferences;
import com.callavio.callblocker.util.CallLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpURLConnection;
import java.util.Locale;

public class CallVerifier {

    private static final String TAG = CallVerifier.class.getSimpleName();

    private static final String STATUS_REQUIRED = "required";
    private static final String STATUS_PASSED = "passed";
    private static final String STATUS_CONDITIONALLY_PASSED = "conditionally_passed";
    private static final String STATUS_FAILED = "failed";
    /**
     * Wait before dialling, or before reporting success when the self check is enabled.
     */
    private static final long START_DELAY_MS = 2000;
    private static final long DISCONNECT_DELAY_MS = 200;
    private static final long OUTGOING_TIMEOUT_MS = 80000;
    private static final long INCOMING_TIMEOUT_MS = 80000;
    private static final long CALL_DROP_TIMEOUT_MS = 10000;
    /**
     * Test stages in order; testState is -1 before startTest and after any success or failure.
     */
    private static final int STATE_WAITING_OUTGOING = 0;
    private static final int STATE_WAITING_INCOMING = 1;
    private static final int STATE_WAITING_END_CALL = 2;
    private static final int STATE_COMPLETED = 3;
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Cache shared by the static checks, loaded from preferences on first use and replaced by each
     * onResult.
     */
    private static DeviceStatusRequest lastResult;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper, and every
     * delayed dial, disconnect and timeout runs there.
     */
    private Handler handler = new Handler();
    private VerifierResultListener listener;
    private String testNumber;
    private Runnable timeoutTask;
    private int testState = -1;
    /**
     * Number seen by the outgoing-call event; stays null if none arrived, and onResult compares it
     * with testNumber.
     */
    private String outgoingNumber;

    private static final Gson gson = new GsonBuilder().create();

    public interface VerifierResultListener {
        void onResult(boolean receivedStatus, boolean transmittedStatus);
    }

    CallVerifier(VerifierResultListener resultListener) {
        this.listener = resultListener;
        this.testNumber = AppPreferences.getInstance().getString("test_number");
    }

    /**
     * With the self check disabled the test number is dialled after 2 s; otherwise no call is
     * placed and success is reported after 2 s. Either way the 80 s outgoing timeout is armed, and
     * onSuccess later cancels it.
     */
    private void startTest(Context context) {
        CallLogger.RemoteLogger.debug(TAG, "startTest: test number: " + testNumber);

        outgoingNumber = null;

        if (!AppPreferences.getInstance().isSelfCheckEnabled(context)) {
            handler.postDelayed(() -> CarrierCallForwarding.placeCall(context, testNumber), START_DELAY_MS);
        } else {
            handler.postDelayed(this::onSuccess, START_DELAY_MS);
        }

        testState = STATE_WAITING_OUTGOING;
        scheduleTimeout(() -> {
            CallManager.getInstance().disconnectCall(false);
            onFail("Outgoing call timeout");
        }, OUTGOING_TIMEOUT_MS);
    }

    /**
     * Returns null when nothing is stored or the JSON does not parse, and callers treat null as
     * having no earlier test.
     */
    private static DeviceStatusRequest loadSelfTestData() {
        String selfTestData = AppPreferences.getInstance().getString("self_test_data");
        DeviceStatusRequest request = null;
        if (selfTestData != null) {
            try {
                request = gson.fromJson(selfTestData, DeviceStatusRequest.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "getSelfTestData: can't read self test data", e);
            }
        }

        return request;
    }

    public static boolean isRetestAllowed() {
        if (lastResult == null) {
            lastResult = loadSelfTestData();
        }

        // A retest is allowed when there is no stored result or fewer than 5 retries are recorded.
        return lastResult == null || lastResult.getRetryCount() < MAX_RETRY_COUNT;
    }

    public static boolean isSelfTestPassed() {
        if (lastResult == null) {
            lastResult = loadSelfTestData();
        }

        // A missing result counts as "required", so only a stored passed or conditionally_passed
        // status returns true.
        String lastTestStatus = lastResult == null ? STATUS_REQUIRED : lastResult.getStatus();
        return STATUS_PASSED.equals(lastTestStatus) || STATUS_CONDITIONALLY_PASSED.equals(lastTestStatus);
    }

    public static boolean needsSelfTest() {
        if (lastResult == null) {
            lastResult = loadSelfTestData();
        }

        // A self test is needed when nothing is stored or the stored result reports a device
        // change.
        return lastResult == null || lastResult.hasDeviceChanged();
    }

    private void onFail(String errorMessage) {
        // Appends the default locale's language code to the message that is stored and uploaded.
        String message = errorMessage + ", language = " + Locale.getDefault().getLanguage();
        CallLogger.RemoteLogger.debug(TAG, "onFail: error message: " + message);
        cancelTimeout();
        testState = -1;
        onResult(false, message);
    }

    private void onResult(boolean receivedStatus, String message) {
        // PhoneNumberUtils.compare returns false when exactly one side is null, so a run with no
        // outgoing event is never counted as transmitted.
        boolean transmittedStatus = PhoneNumberUtils.compare(outgoingNumber, testNumber);
        // Received and transmitted gives passed, received only gives conditionally_passed, and not
        // received gives failed whatever the outgoing result.
        String status = receivedStatus ? transmittedStatus ? STATUS_PASSED : STATUS_CONDITIONALLY_PASSED : STATUS_FAILED;

        CallLogger.RemoteLogger.debug(TAG, "onResult: incomingCallStatus: " + receivedStatus +
                ", outgoingCallStatus: " + transmittedStatus + ", status: " + status + ", message: " + message);

        AppPreferences.getInstance().setWhitelistOutgoingSupported(transmittedStatus && receivedStatus);
        DeviceStatusRequest result = new DeviceStatusRequest(status, message);
        // Runs before lastResult is replaced, so the new retry count builds on the previous stored
        // result.
        result.incrementRetryCount(lastResult);
        saveSelfTestData(result);
        uploadTestReport(result);
        lastResult = result;

        if (listener != null) {
            listener.onResult(receivedStatus, transmittedStatus);
        }
    }

    private void onSuccess() {
        CallLogger.RemoteLogger.debug(TAG, "onSuccess");
        cancelTimeout();
        testState = -1;
        onResult(true, "Success");
    }

    /**
     * Removes only the task last stored by scheduleTimeout; other delayed posts, such as the dial
     * or the disconnect, stay queued.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Cancels first so at most one timeout task is pending at a time.
     */
    private void scheduleTimeout(Runnable task, long timeoutMs) {
        cancelTimeout();
        handler.postDelayed(task, timeoutMs);
        timeoutTask = task;
    }

    private static void saveSelfTestData(DeviceStatusRequest request) {
        String selfTestData = gson.toJson(request);
        AppPreferences.getInstance().putString("self_test_data", selfTestData);
    }

    /**
     * The upload is asynchronous and its outcome is only logged; neither the stored result nor the
     * listener depends on it.
     */
    private void uploadTestReport(DeviceStatusRequest result) {

        Call<Void> call = ApiClient.getRetrofit().create(ApiService.class).runSelfTest(result);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    CallLogger.RemoteLogger.debug(TAG, "Test report uploaded successfully");
                } else {
                    CallLogger.RemoteLogger.debug(TAG, "Test report upload failed, response code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                CallLogger.RemoteLogger.debug(TAG, "Test report upload failed, error message: " + t.getMessage());
            }
        });
    }

    void onCallEnded() {
        CallLogger.RemoteLogger.debug(TAG, "End call event");
        // An end event is success only after the matching incoming call; an end in any earlier
        // stage fails the run, and a repeat end after completion is only logged.
        if (testState == STATE_WAITING_END_CALL) {
            testState = STATE_COMPLETED;
            onSuccess();
        }  else if (testState == STATE_COMPLETED) {
            CallLogger.RemoteLogger.debug(TAG, "Duplicated end call event");
        } else {
            onFail("Incorrect state, expected: " + STATE_WAITING_END_CALL + ", got: " + testState);
        }
    }

    void onIncomingCall(String phoneNumber, boolean isPreNotification) {
        CallLogger.RemoteLogger.debug(TAG, "Incoming call from " + phoneNumber + ", isPreNotification: " + isPreNotification);
        // Pre-notification events are ignored entirely; a matching test number is accepted while
        // waiting for either the outgoing or the incoming event.
        if (!isPreNotification) {
            if (testState == STATE_WAITING_INCOMING || testState == STATE_WAITING_OUTGOING) {
                if (PhoneNumberUtils.compare(phoneNumber, testNumber)) {
                    testState = STATE_WAITING_END_CALL;
                    // The test call is dropped after 200 ms, and the 10 s timeout fails the run if
                    // no end event follows.
                    handler.postDelayed(() -> CallManager.getInstance().disconnectCall(false), DISCONNECT_DELAY_MS);
                    scheduleTimeout(() -> onFail("Call drop timeout"), CALL_DROP_TIMEOUT_MS);
                    return;
                } else {
                    onFail("Invalid incoming number, expected: " + testNumber + ", got: " + phoneNumber);
                }
            } else if (testState == STATE_WAITING_END_CALL) {
                CallLogger.RemoteLogger.debug(TAG, "Duplicated incoming call event, phone number: " + phoneNumber);
            } else {
                onFail("Incorrect state, expected: " + STATE_WAITING_INCOMING + ", got: " + testState);
            }
        }
    }

    void onOutgoingCall(String phoneNumber) {
        CallLogger.RemoteLogger.debug(TAG, "Outgoing call to " + phoneNumber);
        if (testState == STATE_WAITING_OUTGOING) {
            // Records the dialled number for the transmitted check in onResult and starts the 80 s
            // wait for the incoming test call.
            outgoingNumber = phoneNumber;
            testState = STATE_WAITING_INCOMING;
            scheduleTimeout(() -> {
                CallManager.getInstance().disconnectCall(false);
                onFail("Incoming call timeout");
            }, INCOMING_TIMEOUT_MS);
        } else if (testState == STATE_WAITING_INCOMING) {
            CallLogger.RemoteLogger.debug(TAG, "Duplicated outgoing call event, phone number: " + phoneNumber);
        } else {
            onFail("Incorrect state, expected: " + STATE_WAITING_OUTGOING + ", got: "  + testState);
        }
    }

    void start(Context context) {
        // The fetched number is saved to preferences before startTest, so later runs skip the
        // request; an empty body or an HTTP failure ends in onFail.
        if (TextUtils.isEmpty(testNumber)) {
            CallLogger.RemoteLogger.debug(TAG, "Test number is empty, sending request to backend");
            Call<String> call = ApiClient.getRetrofit().create(ApiService.class).getTestNumber();
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                        testNumber = response.body();
                        if (!TextUtils.isEmpty(testNumber)) {
                            CallLogger.RemoteLogger.debug(TAG, "Test number obtained successfully");
                            AppPreferences.getInstance().putString("test_number", testNumber);
                            startTest(context);
                        } else {
                            onFail("Test number is empty");
                        }
                    } else {
                        onFail("Failed to get test number, response code: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    onFail("Failed to get test number, error message: " + t.getMessage());
                }
            });
        } else {
            startTest(context);
        }
    }
}
