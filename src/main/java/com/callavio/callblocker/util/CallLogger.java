/*
 * Records calls and sends debug lines to a remote log service. addCallLogData stores a call
 * asynchronously in the local repository and echoes a masked summary through RemoteLogger.
 * RemoteLogger prefixes each message with a timestamp and level and posts it with Retrofit.
 * Sending works only after initApi has created the service and only while a user id is stored.
 */
package com.callavio.callblocker.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.MessageRequest;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.ItemsRepositoryProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;

/**
 * Call logging facility
 */
@SuppressWarnings("unused")
public class CallLogger {
    /**
     * A number longer than this loses its whole middle, which is replaced by a single ~.
     */
    private static final int MAX_NUMBER_LENGTH = 16;

    // The debug tag for this class
    private static final String TAG = CallLogger.class.getSimpleName();

    /**
     * Set by initApi; send dereferences it, so initApi must run before any remote log call made
     * while a user id is stored.
     */
    private static ApiService apiService;

    /**
     * Logs readable call data
     */
    public static void addCallLogData(@NonNull String number, @Nullable String name, int status) {
        // Add call data to data storage
        ItemsRepositoryProvider.getCallLogRepository().insertAsync(new CallLog(0, number, name, Calendar.getInstance().getTime(), status));
        // Only the masked form of the number reaches the remote log.
        RemoteLogger.debug(TAG, "addCallLogData: number: " + maskNumber(number) + ", status: " + status);
    }

    public static void initApi() {
        apiService = ApiClient.getRetrofit().create(ApiService.class);
    }

    /**
     * Masks phone number middle digits
     */
    public static String maskNumber(String phoneNumber) {
        if(phoneNumber != null) {
            int len =  phoneNumber.length();
            final int TAIL_LENGTH = 4;
            final int HEAD_LENGTH = 5;
            int maskLength = len - TAIL_LENGTH;
            // Masking needs more than nine characters. For length 12, maskLength is 8, so the
            // result is the first 5 characters, three stars and the last 4. For length 20 it is
            // the first 5, ~ and the last 4. Length 9 or less comes back unchanged.
            if(HEAD_LENGTH < maskLength) {
                final String mask = "********";
                String maskString = len > MAX_NUMBER_LENGTH ? "~" : mask.substring(0, maskLength - HEAD_LENGTH);
                phoneNumber = phoneNumber.substring(0, HEAD_LENGTH) + maskString +
                        phoneNumber.substring(maskLength);
            }
        }

        return phoneNumber;
    }

    /**
     * Allows to log process actions to remote logging service
     */
    public static class RemoteLogger {
        public static void debug(String tag, String message) {
            send("D", tag, message);
        }

        public static void error(String tag, String message) {
            send("E", tag, message);
        }

        private static void send(String level, String tag, String message) {
            // Without a stored user id nothing is sent; AppPreferences must also be initialized,
            // because getInstance throws otherwise.
            if(AppPreferences.getInstance().getUserId() == null) {
                return;
            }

            String timestamp = DateFormatter.formatDate("MMM d HH:mm:ss.SSS", Calendar.getInstance().getTime());
            MessageRequest messageRequest = new MessageRequest(timestamp + " " + level + "/" + tag + ": " + message);
            // The request runs asynchronously and both callbacks are empty, so the outcome of the
            // send is ignored.
            apiService.sendLog(messageRequest).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                }
            });
        }
    }
}
