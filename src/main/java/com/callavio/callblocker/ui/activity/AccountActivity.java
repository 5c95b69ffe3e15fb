package com.callavio.callblocker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.callverify.R;
import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.login.LoginPresenter;
import com.callavio.callblocker.login.RegisterPresenter;
import com.callavio.callblocker.login.ReportPresenter;
import com.callavio.callblocker.login.VerifyPresenter;
import com.callavio.callblocker.view.ContextView;
import com.callavio.callblocker.view.ItemContextView;
import com.callavio.callblocker.view.NumberMessageView;
import com.callavio.callblocker.view.StringView;

/**
 * Account screen, opened by MainActivity while no user id is stored: log in, sign up (login by
 * the legacy path), register, forgot password (a code is mailed) and reset password with that
 * code. Each button hands the typed fields to its presenter; results and errors show in one text
 * line. After a login the main screen is opened again.
 */
public class AccountActivity extends AppCompatActivity
        implements ContextView, ItemContextView, NumberMessageView, StringView {

    private EditText emailEdit;

    private EditText passwordEdit;

    private EditText phoneEdit;

    private EditText confirmEdit;

    private EditText codeEdit;

    private View progress;

    private TextView messageText;

    private LoginPresenter loginPresenter;

    private RegisterPresenter registerPresenter;

    private ReportPresenter resetPresenter;

    private VerifyPresenter forgotPresenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        emailEdit = findViewById(R.id.input_email);
        passwordEdit = findViewById(R.id.input_password);
        phoneEdit = findViewById(R.id.input_phone);
        confirmEdit = findViewById(R.id.input_confirm);
        codeEdit = findViewById(R.id.input_code);
        progress = findViewById(R.id.progress);
        messageText = findViewById(R.id.text_message);

        loginPresenter = new LoginPresenter(this);
        registerPresenter = new RegisterPresenter(this);
        resetPresenter = new ReportPresenter(this);
        forgotPresenter = new VerifyPresenter(this);

        // Each button reads the fields at tap time. text() never returns null, so an empty field
        // reaches the presenter as an empty string.
        findViewById(R.id.button_log_in).setOnClickListener(v -> loginPresenter.login(text(emailEdit), text(passwordEdit)));
        findViewById(R.id.button_sign_up).setOnClickListener(v -> loginPresenter.signUp(text(emailEdit), text(passwordEdit)));
        findViewById(R.id.button_register).setOnClickListener(v -> registerPresenter.register(
                new AccountRequest(text(emailEdit), text(phoneEdit), text(passwordEdit), null)));
        findViewById(R.id.button_forgot_password).setOnClickListener(v -> forgotPresenter.verify(text(emailEdit)));
        // The order is email, new password, its confirmation, then the mailed code.
        findViewById(R.id.button_reset_password).setOnClickListener(v -> resetPresenter.sendReport(
                text(emailEdit), text(passwordEdit), text(confirmEdit), text(codeEdit)));
    }

    private static String text(EditText edit) {
        return edit.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        // All four presenters were given this activity as their view. Each is detached so none
        // keeps it after destroy.
        loginPresenter.detachView();
        registerPresenter.detachView();
        resetPresenter.detachView();
        forgotPresenter.detachView();
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Called after a login has stored the user: back to the main screen.
     */
    @Override
    public void refresh() {
        // finish takes this screen off the back stack, so Back from the main screen does not
        // return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void showItem(@NonNull AccountRequest item) {
        messageText.setText(getString(R.string.account_registered, item.getEmail()));
    }

    @Override
    public void showMessage(String text) {
        // The text passed in is shown inside the code-sent message.
        messageText.setText(getString(R.string.account_code_sent, text));
    }

    /**
     * ReportPresenter passes the email first and the new password second; only the email is shown.
     */
    @Override
    public void showNumberMessage(String email, String password) {
        messageText.setText(getString(R.string.account_password_reset, email));
    }

    @Override
    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void displayError(String message) {
        // An error replaces whatever result was shown, in the same line.
        messageText.setText(message);
    }
}
