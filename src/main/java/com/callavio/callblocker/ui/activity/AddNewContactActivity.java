package com.callavio.callblocker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.callverify.R;
import com.callavio.callblocker.database.WhitelistContact;

import java.util.Calendar;

/**
 * Lets the user type a number and a name for the white list. Extras "number" and "name" prefill
 * the fields (either may be absent); Save returns RESULT_OK with the typed values under the same
 * keys, read back by createContactFromIntent.
 */
public class AddNewContactActivity extends AppCompatActivity {

    private static final String EXTRA_NUMBER = "number";

    private static final String EXTRA_NAME = "name";

    /**
     * Source of a number the user added by hand (server records carry 0, auto-added outgoing
     * numbers 3).
     */
    private static final int SOURCE_MANUAL = 1;

    private EditText numberEdit;

    private EditText nameEdit;

    /**
     * The contact is dated now; an empty name gives a contact without a name.
     */
    public static WhitelistContact createContactFromIntent(Intent data) {
        String name = data.getStringExtra(EXTRA_NAME);
        return new WhitelistContact(data.getStringExtra(EXTRA_NUMBER),
                TextUtils.isEmpty(name) ? null : name,
                Calendar.getInstance().getTime(), SOURCE_MANUAL);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_contact);

        numberEdit = findViewById(R.id.input_number);
        nameEdit = findViewById(R.id.input_name);

        if (savedInstanceState == null) {
            numberEdit.setText(getIntent().getStringExtra(EXTRA_NUMBER));
            nameEdit.setText(getIntent().getStringExtra(EXTRA_NAME));
        }

        findViewById(R.id.button_save).setOnClickListener(v -> save());
    }

    /**
     * A number is needed, since it is the contact's key; without one the field shows an error and
     * the screen stays open.
     */
    private void save() {
        String number = numberEdit.getText().toString().trim();
        if (number.isEmpty()) {
            numberEdit.setError(getString(R.string.error_number_required));
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_NUMBER, number);
        data.putExtra(EXTRA_NAME, nameEdit.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }
}
