package com.callavio.callblocker.login;

import android.text.TextUtils;

import com.callverify.R;
import com.callavio.callblocker.api.ApiClient;
import com.callavio.callblocker.api.ApiService;
import com.callavio.callblocker.api.request.RegisterRequest;
import com.callavio.callblocker.ui.login.presenter.Presenter;
import com.callavio.callblocker.view.NumberMessageView;

import h.b_2;
import h.d_2;
import h.r;

import java.io.IOException;
import java.net.UnknownHostException;

public class ReportPresenter extends Presenter<NumberMessageView> {

    private boolean sending;

    public ReportPresenter(NumberMessageView view) {
        super(view);
    }

    private void onReported(String username, String password) {
        if (getView() != null) {
            getView().hideProgress();
            getView().onReportSent(username, password);
        }
    }

    private void showNoConnection() {
        if (getView() != null && getView().getContext() != null) {
            getView().hideProgress();
            getView().showError(getView().getContext().getString(R.string.no_connection));
        }
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * A second call while a report is in flight is ignored until a callback clears the flag. The
     * message parameter is passed through but is not returned to the view.
     */
    public void sendReport(final String username, final String email,
                           final String phone, String message) {
        if (sending) {
            return;
        }
        sending = true;
        ApiClient.getRetrofit().g(ApiService.class)
                .sendReport(new RegisterRequest(username, email, phone, message))
                .y0(new d_2<Void>() {
            @Override
            public void a(b_2<Void> call, r<Void> response) {
                sending = false;
                if (response.g() && response.b() == 200) {
                    // The view receives the email in the second argument, which is named password.
                    onReported(username, email);
                } else {
                    String message = "";
                    try {
                        // A missing error body would throw a NullPointerException here, because
                        // only IOException is caught.
                        message = response.e().y0();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An empty body falls back to the HTTP status message so the user always sees
                    // some text.
                    if (TextUtils.isEmpty(message)) {
                        message = "Error " + response.h();
                    }
                    showError(message);
                }
            }

            @Override
            public void b(b_2<Void> call, Throwable t) {
                sending = false;
                if (t instanceof UnknownHostException) {
                    showNoConnection();
                } else {
                    showError("Error " + t.getMessage());
                }
            }
        });
        onStop();
    }
}
