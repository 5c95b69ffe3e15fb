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

    private EditText numberEdit;

    private EditText nameEdit;

    /**
     * The contact is dated now; an empty name gives a contact without a name.
     */
    public static WhitelistContact createContactFromIntent(Intent data) {
        String name = data.getStringExtra(EXTRA_NAME);
        return new WhitelistContact(data.getStringExtra(EXTRA_NUMBER),
                TextUtils.isEmpty(name) ? null : name,
                Calendar.getInstance().getTime(), 0);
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

    private void save() {
        Intent data = new Intent();
        data.putExtra(EXTRA_NUMBER, numberEdit.getText().toString().trim());
        data.putExtra(EXTRA_NAME, nameEdit.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }
}
