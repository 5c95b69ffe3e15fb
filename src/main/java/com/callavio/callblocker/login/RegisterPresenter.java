/*
 * Sends an account registration request through a Retrofit call and reports the outcome to the
 * attached view. register uses the registering flag to ignore overlapping calls, and both
 * callbacks clear it before doing anything else. An HTTP 200 logs an analytics event and returns
 * the submitted request to the view. Other responses show the error body or a status-code
 * fallback, and a host-lookup failure shows the localized no-connection text.
 */
package com.callavio.callblocker.login;

import androidx.annotation.NonNull;

import com.callverify.R;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.presenter.Presenter;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.view.ItemContextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class RegisterPresenter extends Presenter<ItemContextView> {

    /**
     * Set when a call is enqueued and cleared at the start of either callback; while it is set,
     * register returns without sending.
     */
    private boolean registering;

    public RegisterPresenter(ItemContextView view) {
        super(view);
    }

    /**
     * The response body is Void, so the view is shown the request that was sent. Nothing happens
     * once the view is detached.
     */
    private void onRegistered(@NonNull final AccountRequest request) {
        if (getView() != null) {
            getView().hideProgress();
            getView().showItem(request);
        }
    }

    /**
     * Needs a context as well as a view, because the message comes from string resources.
     */
    private void showNoConnection() {
        if (getView() != null && getView().getContext() != null) {
            getView().hideProgress();
            getView().displayError(getView().getContext().getString(R.string.no_connection));
        }
    }

    public void register(@NonNull final AccountRequest request) {
        if (registering) {
            return;
        }
        registering = true;
        ApiClient.getRetrofit().create(ApiService.class)
                .register(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                registering = false;
                // isSuccessful accepts any 2xx code, so the exact 200 check sends a 201 or 204 to
                // the error branch.
                if (response.isSuccessful() && response.code() == HttpURLConnection.HTTP_OK) {
                    AnalyticsHelper.getInstance().logEvent("registration_complete", null);
                    onRegistered(request);
                } else {
                    try {
                        // For a 2xx response errorBody() is null, and the resulting
                        // NullPointerException is caught below along with read errors. A 204, for
                        // example, shows "Bad response code: 204 . Try to register again".
                        showError(response.errorBody().string());
                    } catch (IOException | NullPointerException e) {
                        showError("Bad response code: " + response.code() + " . Try to register again");
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                registering = false;
                // Only a host-lookup failure gets the localized message; any other throwable shows
                // its raw message after the "onFailure:" prefix.
                if (t instanceof UnknownHostException) {
                    showNoConnection();
                } else {
                    showError("onFailure:" + t.getMessage());
                }
            }
        });
        // Runs as soon as the call is enqueued, before either callback, because enqueue returns
        // without waiting for the response.
        onStop();
    }
}
