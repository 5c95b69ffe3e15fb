/*
 * Sends a password-reset request built from an email, password, confirmation and code, and reports
 * the result to a NumberMessageView. A sending flag blocks overlapping requests, and both
 * callbacks clear it first. An HTTP 200 hands the submitted email and password to the view. Other
 * responses show the error body, or "Error " plus the HTTP status message when that body is empty
 * or unreadable. isSending exposes the flag to callers.
 */
package com.callavio.callblocker.login;

import android.text.TextUtils;

import com.callverify.R;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.RegisterRequest;
import com.callavio.callblocker.presenter.Presenter;
import com.callavio.callblocker.view.NumberMessageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class ReportPresenter extends Presenter<NumberMessageView> {

    /**
     * True from the moment the call is enqueued until the first callback runs.
     */
    private boolean sending;

    public ReportPresenter(NumberMessageView view) {
        super(view);
    }

    /**
     * The view gets back the email and password that were submitted, because the response has no
     * body to read.
     */
    private void onReported(String email, String password) {
        if (getView() != null) {
            getView().hideProgress();
            getView().showNumberMessage(email, password);
        }
    }

    private void showNoConnection() {
        if (getView() != null && getView().getContext() != null) {
            getView().hideProgress();
            getView().displayError(getView().getContext().getString(R.string.no_connection));
        }
    }

    /**
     * Lets callers see whether a reset call is still pending, for example to skip a second submit.
     */
    public boolean isSending() {
        return sending;
    }

    /**
     * A second call while a report is in flight is ignored until a callback clears the flag. The
     * code is passed through but is not returned to the view.
     */
    public void sendReport(final String email, final String password,
                           final String confirmPassword, String code) {
        if (sending) {
            return;
        }
        sending = true;
        ApiClient.getRetrofit().create(ApiService.class)
                .resetPassword(new RegisterRequest(email, password, confirmPassword, code))
                .enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                sending = false;
                // A 2xx code other than 200 counts as an error here, because isSuccessful alone
                // would accept it.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    onReported(email, password);
                } else {
                    // Starts empty so that a failed read leaves the fallback below to fire. For
                    // example, a 400 with an empty body shows "Error Bad Request", using the HTTP
                    // reason phrase.
                    String message = "";
                    try {
                        // A missing error body falls back to the status message below, as an
                        // empty one does.
                        message = response.errorBody().string();
                    } catch (IOException | NullPointerException e) {
                        // The failure is only logged; the empty message triggers the
                        // status-message fallback.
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
                if (t instanceof UnknownHostException) {
                    showNoConnection();
                } else {
                    // Timeouts and other non-lookup failures show the throwable's message, which
                    // becomes "Error null" when the throwable has no message.
                    showError("Error " + t.getMessage());
                }
            }
        });
        // Called right after enqueue rather than on completion, since the callbacks arrive later.
        onStop();
    }
}
