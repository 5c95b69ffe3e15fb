package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callverify.R;
import com.callavio.callblocker.database.CallLogViewModel;
import com.callavio.callblocker.adapter.CallLogAdapter;
import com.callavio.callblocker.dialog.BaseDialogFragment;

import java.util.ArrayList;

/**
 * Dialog that lists call log entries so the user can pick a number. The caller's Parcelable
 * NumberListListener travels in the arguments Bundle and is read back in initDialog. onViewCreated
 * builds the list with an adapter whose row tap dismisses the dialog and reports that entry's
 * number and name, and wires the negative button to dismiss and call onNegativeClick. It then
 * subscribes to the call log LiveData, which fills the adapter and switches between the list and
 * the empty view.
 */
public class NumberListDialogFragment extends BaseDialogFragment {

    public static final String KEY_POS_LISTENER = "pos_listener";

    private RecyclerView recyclerView;
    private CallLogAdapter adapter;
    private TextView emptyView;

    private NumberListListener listener;

   public static NumberListDialogFragment newInstance(NumberListListener listener) {
        NumberListDialogFragment fragment = new NumberListDialogFragment();
       Bundle b = new Bundle();
       b.putParcelable(KEY_POS_LISTENER, listener);
       fragment.setArguments(b);
       return fragment;
    }

    private void observeNumbers() {
        CallLogViewModel viewModel = ViewModelProviders.of(this).get(CallLogViewModel.class);
        // Observed with the fragment itself as lifecycle owner, not its view.
        viewModel.getAllLiveData().observe(this, calls -> {
            // A null context means the dialog is detached, so the views are not updated.
            if (getContext() == null) {
                return;
            }
            // Normally the adapter already exists from onViewCreated; this builds one with the
            // same tap handler only if it is null.
            if(adapter == null) {
                adapter = new CallLogAdapter(getContext(), new ArrayList<>(), callLog -> {
                    dismiss();
                    NumberListListener l = listener;
                    if (l != null) {
                        l.onNumberSelected(callLog.getNumber(), callLog.getName());
                    }
                });
            }
            // Null or empty calls show the empty view; at least one entry shows the list.
            if (calls!= null && calls.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
            adapter.setItems(calls);
        });
    }

    @Override
    public void initDialog() {
        Bundle b = getArguments();
        if (b != null) {
            listener = b.getParcelable(KEY_POS_LISTENER);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The dialog is dismissed before the listener is called; the listener gets the number and
        // name of the tapped entry.
        adapter = new CallLogAdapter(getContext(), new ArrayList<>(), callLog -> {
            dismiss();
            NumberListListener l = listener;
            if (l != null) {
                l.onNumberSelected(callLog.getNumber(), callLog.getName());
            }
        });

        recyclerView = view.findViewById(R.id.dialog_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_view);

        Button button_negative = view.findViewById(R.id.dialog_button_negative);
        button_negative.setOnClickListener(v -> {
            dismiss();
            NumberListListener l = listener;
            if (l != null) {
                l.onNegativeClick();
            }
        });

        observeNumbers();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_list;
    }

    /**
     * Callers subclass this to handle a picked number or the negative button; it is Parcelable so
     * it can be stored in the arguments Bundle.
     */
    public static abstract class NumberListListener implements Parcelable {
        public abstract void onNumberSelected(String phoneNumber, String displayName);
        public abstract void onNegativeClick();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
