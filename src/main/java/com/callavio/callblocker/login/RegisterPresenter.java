package com.callavio.callblocker.login;

import androidx.annotation.h0;

import com.callverify.R;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.ui.login.presenter.Presenter;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.view.ItemContextView;

import h.b_2;
import h.d_2;
import h.r;

import java.io.IOException;
import java.net.UnknownHostException;

public class RegisterPresenter extends Presenter<ItemContextView> {

    private boolean registering;

    public RegisterPresenter(ItemContextView view) {
        super(view);
    }

    private void onRegistered(@h0 final AccountRequest request) {
        if (getView() != null) {
            getView().hideProgress();
            getView().onRegistered(request);
        }
    }

    private void showNoConnection() {
        if (getView() != null && getView().getContext() != null) {
            getView().hideProgress();
            getView().showError(getView().getContext().getString(R.string.no_connection));
        }
    }

    /**
     * Only one request runs at a time. Calls made while one is in flight are dropped, and the flag
     * is cleared in both callbacks.
     */
    public void register(@h0 final AccountRequest request) {
        if (registering) {
            return;
        }
        registering = true;
        ApiClient.getRetrofit().g(ApiService.class)
                .register(request).y0(new d_2<Void>() {
            @Override
            public void a(b_2<Void> call, r<Void> response) {
                registering = false;
                // Success requires exactly 200, so any other 2xx code takes the error path.
                if (response.g() && response.b() == 200) {
                    AnalyticsHelper.getInstance().logEvent("registration_complete", null);
                    onRegistered(request);
                } else {
                    try {
                        // The error body may be missing. In that case the NullPointerException is
                        // caught and a message with the status code is shown instead.
                        showError(response.e().y0());
                    } catch (IOException | NullPointerException e) {
                        showError("Bad response code: " + response.b() + " . Try to register again");
                    }
                }
            }

            @Override
            public void b(b_2<Void> call, Throwable t) {
                registering = false;
                // An unresolvable host is treated as no connectivity. Any other failure shows its
                // raw message.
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
