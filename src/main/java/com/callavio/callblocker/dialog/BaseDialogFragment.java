/*
 * Base for dialogs whose subclasses supply a layout resource and a setup hook. onCreate runs
 * initDialog and applies a no-title style only on first creation, and a restored instance
 * dismisses itself instead. show swaps out any fragment already registered under the same tag in
 * one back-stacked transaction.
 */
package com.callavio.callblocker.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callverify.R;

public abstract class BaseDialogFragment extends DialogFragment {
    @LayoutRes
    public abstract int getLayoutId();

    public abstract void initDialog();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (tag != null) {
            // Replace any dialog already shown under the same tag
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment f = manager.findFragmentByTag(tag);
            if (f != null) {
                transaction.remove(f);
            }
            // The removal and the new add are recorded together, so popping the back stack
            // reverses both.
            transaction.addToBackStack(null);

            super.show(transaction, tag);
        } else {
            super.show(manager, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the dialog is being restored, so setup is skipped and the dialog
        // closes rather than appear without initDialog having run.
        if (savedInstanceState == null) {
            initDialog();
            // setStyle only takes effect before the dialog is built, which onCreate precedes.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ConsentDialog);
        } else {
            dismiss();
        }
    }
}
