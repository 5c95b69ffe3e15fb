/*
 * Requests a forgot-password message for an email address and reports the result to a StringView.
 * A sending flag makes verify ignore calls while one is in flight, and both callbacks clear it
 * before handling the outcome. An HTTP 200 returns the submitted email to the view. Other
 * responses show the error body, or "Error " plus the HTTP status message, and a host-lookup
 * failure shows the localized no-connection text.
 */
package com.callavio.callblocker.login;

import android.text.TextUtils;

import com.callverify.R;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.EmailRequest;
import com.callavio.callblocker.presenter.Presenter;
import com.callavio.callblocker.view.StringView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class VerifyPresenter extends Presenter<StringView> {

    /**
     * Set on enqueue and cleared at the start of either callback, so a repeated tap during a
     * request does nothing.
     */
    private boolean sending;

    public VerifyPresenter(StringView view) {
        super(view);
    }

    /**
     * The view is handed the submitted address, because the response body is Void.
     */
    private void onVerified(String email) {
        if (getView() != null) {
            getView().hideProgress();
            getView().showMessage(email);
        }
    }

    /**
     * Needs a context to read the string resource, so both view and context must be present.
     */
    private void showNoConnection() {
        if (getView() != null && getView().getContext() != null) {
            getView().hideProgress();
            getView().displayError(getView().getContext().getString(R.string.no_connection));
        }
    }

    public void verify(final String email) {
        if (sending) {
            return;
        }
        sending = true;
        ApiClient.getRetrofit().create(ApiService.class)
                .forgotPassword(new EmailRequest(email)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                sending = false;
                // Both checks matter: isSuccessful covers all 2xx codes, but only 200 counts as
                // verified.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    onVerified(email);
                } else {
                    // Starts empty so that a failed read leads to the fallback. For example, a 404
                    // with an empty body shows "Error Not Found".
                    String message = "";
                    try {
                        // A success code other than 200 has no error body: the status message is
                        // shown then.
                        message = response.errorBody().string();
                    } catch (IOException | NullPointerException e) {
                        // The failure is only logged; the empty message then takes the fallback.
                        e.printStackTrace();
                    }
                    if (TextUtils.isEmpty(message)) {
                        message = "Error " + response.message();
                    }
                    showError(message);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                sending = false;
                // Only a failed host lookup gets the localized text; other failures show "Error "
                // plus the throwable's message.
                if (t instanceof UnknownHostException) {
                    showNoConnection();
                } else {
                    showError("Error " + t.getMessage());
                }
            }
        });
        // Runs immediately after enqueue, not when the call completes.
        onStop();
    }

    /**
     * True from enqueue until the first callback runs, so callers can skip a second request.
     */
    public boolean isSending() {
        return sending;
    }
}
