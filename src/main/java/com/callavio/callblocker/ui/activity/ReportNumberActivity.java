package com.callavio.callblocker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.callverify.R;
import com.callavio.callblocker.database.BlacklistItem;

import java.util.Calendar;

/**
 * Lets the user report a number for the black list with a reason and notes. Extras "number" and
 * "name" prefill the fields (either may be absent); Save returns RESULT_OK with the typed values,
 * read back by fromIntent.
 */
public class ReportNumberActivity extends AppCompatActivity {

    private static final String EXTRA_NUMBER = "number";

    private static final String EXTRA_NAME = "name";

    private static final String EXTRA_REASON = "reason";

    private static final String EXTRA_NOTES = "notes";

    private EditText numberEdit;

    private EditText nameEdit;

    private EditText reasonEdit;

    private EditText notesEdit;

    /**
     * The item is dated now. The reason column is not null, so a missing reason reads as empty;
     * an empty name or notes reads as none.
     */
    public static BlacklistItem fromIntent(Intent data) {
        String name = data.getStringExtra(EXTRA_NAME);
        String reason = data.getStringExtra(EXTRA_REASON);
        String notes = data.getStringExtra(EXTRA_NOTES);
        // The number is passed as received, so an Intent without the "number" extra yields a null
        // number.
        return new BlacklistItem(data.getStringExtra(EXTRA_NUMBER),
                TextUtils.isEmpty(name) ? null : name,
                reason != null ? reason : "",
                TextUtils.isEmpty(notes) ? null : notes,
                Calendar.getInstance().getTime(), 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_number);

        numberEdit = findViewById(R.id.input_number);
        nameEdit = findViewById(R.id.input_name);
        reasonEdit = findViewById(R.id.input_reason);
        notesEdit = findViewById(R.id.input_notes);

        // Only on first creation: after a rotation the fields restore what the user typed, and
        // setting the extras again would overwrite it.
        if (savedInstanceState == null) {
            numberEdit.setText(getIntent().getStringExtra(EXTRA_NUMBER));
            nameEdit.setText(getIntent().getStringExtra(EXTRA_NAME));
        }

        findViewById(R.id.button_save).setOnClickListener(v -> save());
    }

    private void save() {
        Intent data = new Intent();
        // Every field is trimmed, so a blank name or notes arrives as "" and fromIntent turns it
        // into null.
        data.putExtra(EXTRA_NUMBER, numberEdit.getText().toString().trim());
        data.putExtra(EXTRA_NAME, nameEdit.getText().toString().trim());
        data.putExtra(EXTRA_REASON, reasonEdit.getText().toString().trim());
        data.putExtra(EXTRA_NOTES, notesEdit.getText().toString().trim());
        // The result is set before finish() so the caller receives RESULT_OK together with these
        // extras.
        setResult(RESULT_OK, data);
        finish();
    }
}
