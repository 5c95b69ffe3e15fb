/*
 * Fragment base that opens the add-contact and report-number screens for a result and saves what
 * they return. startAddContact and startReportNumber pass number and name as extras under request
 * codes 1 and 2. onActivityResult matches those codes, builds a whitelist contact or blacklist
 * item from the returned intent and hands it to the matching view model. showBlacklistPrompt loads
 * the newest call log entry and offers a dialog that leads to startReportNumber. The toast helpers
 * and both start methods do nothing while the fragment has no context.
 */
package com.callavio.callblocker.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.callverify.R;
import com.callavio.callblocker.api.Result;
import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.database.BlacklistViewModel;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.CallLogRepository;
import com.callavio.callblocker.database.CallLogViewModel;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.database.WhitelistViewModel;
import com.callavio.callblocker.ui.ActionDialogFragment;
import com.callavio.callblocker.ui.MessageDialog;
import com.callavio.callblocker.ui.activity.AddNewContactActivity;
import com.callavio.callblocker.ui.activity.ReportNumberActivity;
import com.callavio.callblocker.util.DateFormatter;
import com.callavio.callblocker.util.CallLogger.RemoteLogger;

import static com.callavio.callblocker.util.CallLogger.maskNumber;

public class BlockListFragment extends Fragment {
    private static final String TAG = BlockListFragment.class.getSimpleName();


    protected void startAddContact(String number, String name) {
        final Context context = getContext();

        if (context != null) {
            Intent intent = new Intent(context, AddNewContactActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("name", name);
            // Request code 1 is matched in onActivityResult to save the returned whitelist
            // contact.
            startActivityForResult(intent, 1);
        }
    }

    // Offers to blacklist the most recent call log entry
    protected void showBlacklistPrompt() {
        // Asks for just one entry; the result arrives later through the callback, and a failure
        // becomes a short toast with the error message.
        ViewModelProviders.of(this).get(CallLogViewModel.class).loadRecent(1, new CallLogRepository.CallLogCallback() {
            @Override
            public void onError(Result errorResult) {
                showToastText(errorResult.getMessage(), Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(@Nullable CallLog... logs) {
                BaseDialogFragment fragment;
                // A null or empty result means there is no call to offer, so a plain message
                // dialog is shown instead.
                if (logs != null && logs.length > 0) {
                    final String number = logs[0].getNumber();
                    final String name = logs[0].getName();
                    String time = DateFormatter.formatDateTime(logs[0].getDate());
                    // The dialog shows the caller's name, or the number when the name is null or
                    // empty; confirming opens the report screen with both values.
                    fragment = ActionDialogFragment.newInstance(R.drawable.ic_dialog_blacklist_top, getString(R.string.add_blacklist_title), !TextUtils.isEmpty(name)
                            ? name : number, time, new ActionDialogFragment.PositiveListener() {
                        @Override
                        public void onPositiveClick() {
                            startReportNumber(number, name);
                        }
                    });
                } else {
                    String message = getString(R.string.del_black_list_empty_message);
                    fragment = MessageDialog.newInstance(R.drawable.ic_dialog_blacklist_top, getString(R.string.add_blacklist_title), message, null);

                }
                // Both branches use the same tag, so BaseDialogFragment.show removes any earlier
                // prompt before adding this one.
                fragment.show(getFragmentManager(), "tag");

        }
    });


}

    protected void startReportNumber(String number, String name) {
        final Context context = getContext();

        if (context != null) {
            Intent intent = new Intent(context, ReportNumberActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("name", name);
            // Request code 2 routes the returned item to the blacklist branch of onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    protected void showToastRes(@StringRes int messageRes, int duration) {
        final Context context = getContext();
        if (context != null) {
            Toast.makeText(context, messageRes, duration).show();
        }
    }

    protected void showToastText(CharSequence text, int duration) {
        final Context context = getContext();
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unknown codes return silently; codes 1 and 2 return early on success.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    WhitelistViewModel viewModel = ViewModelProviders.of(this).get(WhitelistViewModel.class);
                    WhitelistContact contactToAdd = AddNewContactActivity.createContactFromIntent(data);
                    viewModel.insertOrReplaceContacts(contactToAdd);
                    viewModel.addContact(contactToAdd);
                    RemoteLogger.debug(TAG, "addNewContact: " + maskNumber(contactToAdd.getNumber()));
                    // Returning here skips the failure toast at the end.
                    return;
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    BlacklistViewModel viewModel = ViewModelProviders.of(this).get(BlacklistViewModel.class);
                    final BlacklistItem item = ReportNumberActivity.fromIntent(data);
                    viewModel.addItems(item);
                    viewModel.addItem(item);
                    RemoteLogger.debug(TAG, ": reportNumber: " + maskNumber(item.getPhoneNumber()));
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only for code 1 or 2 when the result was not OK or carried no intent.
        showToastRes(R.string.contact_not_saved, Toast.LENGTH_LONG);
    }
}
