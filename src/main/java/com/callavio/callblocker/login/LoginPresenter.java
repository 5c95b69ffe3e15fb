/*
 * Presenter that sends email and password through one of two Retrofit calls and reports the
 * outcome to its view. The loggingIn flag rejects a new attempt while one is pending and is
 * cleared first in every callback. On HTTP 200 with a body, stored preferences are wiped and the
 * returned user id and numbers are saved with the email. The view then hides progress and
 * refreshes. Other outcomes go to showError, or to a no-connection message when the host can't be
 * resolved.
 */
package com.callavio.callblocker.login;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callverify.R;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.LoginRequest;
import com.callavio.callblocker.api.request.PhoneLoginRequest;
import com.callavio.callblocker.response.NumberSettingsResponse;
import com.callavio.callblocker.presenter.Presenter;
import com.callavio.callblocker.view.ContextView;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.util.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class LoginPresenter extends Presenter<ContextView> {
    /**
     * Set just before enqueue and cleared at the start of each callback, so at most one request
     * from this presenter is in flight.
     */
    private boolean loggingIn;

    public LoginPresenter(ContextView view) {
        super(view);
    }

    private void onLoginSuccess() {
        if (getView() != null) {
            getView().hideProgress();
            getView().refresh();
        }
    }


    /**
     * clearAll runs first, so every earlier preference is dropped, not only these four keys;
     * testNumber may be null.
     */
    private void saveCredentials(@NonNull String email, @NonNull String userId, @NonNull String twilioNumber, @Nullable String testNumber) {
        AppPreferences.getInstance().clearAll();
        AppPreferences.getInstance().putString("user_email", email);
        AppPreferences.getInstance().putString("twilio_number", twilioNumber);
        AppPreferences.getInstance().putString("test_number", testNumber);
        AppPreferences.getInstance().putString("user_id", userId);
        Log.d(LoginPresenter.class.getSimpleName(), "saveCredentials: email=" + email + ", twilio=" + twilioNumber + ", userId=" + userId);
    }

    /**
     * Does nothing unless both the view and its context exist, since the message string is read
     * from that context.
     */
    private void showNoConnection() {
        if (getView() != null && getView().getContext() != null) {
            getView().hideProgress();
            getView().displayError(getView().getContext().getString(R.string.no_connection));
        }
    }

    /**
     * Uses the legacy endpoint with a PhoneLoginRequest; unlike login, it logs no analytics event
     * and reports only the status code on an error response.
     */
    public void signUp(@NonNull final String email, @NonNull String password) {
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        ApiService service = ApiClient.getRetrofit().create(ApiService.class);
        // enqueue returns at once and Retrofit on Android delivers the callback later on the main
        // thread, so signUp finishes before any result.
        service.legacyLogin(new PhoneLoginRequest(email, password)).enqueue(new Callback<NumberSettingsResponse>() {
            @Override
            public void onResponse(Call<NumberSettingsResponse> call, Response<NumberSettingsResponse> response) {
                loggingIn = false;
                // isSuccessful accepts any 2xx, so the extra check narrows success to exactly 200;
                // a 204, for example, falls to the error branch.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    NumberSettingsResponse numberSettingsResponse = response.body();
                    if (numberSettingsResponse != null) {
                        saveCredentials(email, numberSettingsResponse.getUserId(), numberSettingsResponse.getTwilioNumber(), numberSettingsResponse.getSelfTestNumber());
                        onLoginSuccess();
                    } else {
                        showError("Bad response body: " + response.message() + " . Try to login again");
                    }
                } else {
                    showError("Bad response code: " + response.code() + " . Try to login again");
                }
            }

            @Override
            public void onFailure(Call<NumberSettingsResponse> call, Throwable t) {
                loggingIn = false;
                // A host lookup failure gets the localized no-connection message; any other
                // throwable shows its raw message.
                if (t instanceof UnknownHostException) {
                    showNoConnection();
                } else {
                    showError("onFailure:" + t.getMessage());
                }
            }
        });
        onStop();
    }

    /**
     * Same flow as signUp against the login endpoint, plus a login_complete analytics event on
     * success and the server's error body text when it can be read.
     */
    public void login(@NonNull final String email, @NonNull String password) {
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        ApiService service = ApiClient.getRetrofit().create(ApiService.class);
        service.login(new LoginRequest(email, password)).enqueue(new Callback<NumberSettingsResponse>() {
            @Override
            public void onResponse(Call<NumberSettingsResponse> call, Response<NumberSettingsResponse> response) {
                loggingIn = false;
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    NumberSettingsResponse numberSettingsResponse = response.body();
                    if (numberSettingsResponse != null) {
                        saveCredentials(email, numberSettingsResponse.getUserId(), numberSettingsResponse.getTwilioNumber(), numberSettingsResponse.getSelfTestNumber());
                        AnalyticsHelper.getInstance().logEvent("login_complete", null);
                        onLoginSuccess();
                    } else {
                        showError("Bad response body: " + response.message() + " . Try to login again");
                    }
                } else {
                    // errorBody may be null and reading it can throw IOException; either case
                    // falls back to the code, e.g. "Bad response code: 401 . Try to login again".
                    try {
                        showError(response.errorBody().string());
                    } catch (IOException | NullPointerException e) {
                        showError("Bad response code: " + response.code() + " . Try to login again");
                    }
                }
            }

            @Override
            public void onFailure(Call<NumberSettingsResponse> call, Throwable t) {
                loggingIn = false;
                // Same split as in signUp: unresolved host means no connection, everything else
                // shows the throwable's message.
                if (t instanceof UnknownHostException) {
                    showNoConnection();
                } else {
                    showError("onFailure:" + t.getMessage());
                }
            }
        });
        onStop();
    }
}
