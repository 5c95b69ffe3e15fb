/*
 * Shows the call log in a list with an empty state. onCreateView reuses a single inflated root
 * view, builds a fresh adapter without a row click handler, and attaches it to the list.
 * onViewCreated calls onAction, which subscribes to the call log LiveData. Each delivery chooses
 * between the list and the empty view and passes the calls to the adapter.
 */
package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callverify.R;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.CallLogViewModel;
import com.callavio.callblocker.adapter.CallLogAdapter;
import com.callavio.callblocker.dialog.ActionListener;
import com.callavio.callblocker.dialog.BlockListFragment;

import java.util.ArrayList;

public class CallLogFragment extends BlockListFragment implements ActionListener{

    private View rootView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private CallLogAdapter adapter;

    private void observeCallLog() {
        CallLogViewModel viewModel = ViewModelProviders.of(this).get(CallLogViewModel.class);
        // Observed with the view lifecycle owner, so the subscription ends when the view is
        // destroyed; each onAction call adds another observer for the current view.
        viewModel.getAllLiveData().observe(getViewLifecycleOwner(), calls -> {
            // A null context means the fragment is detached, so the views are left alone.
            if (getContext() == null) {
                return;
            }
            if (adapter == null) {
                adapter = new CallLogAdapter(getContext(), new ArrayList<CallLog>(), null);
            }
            // Null or empty calls show the empty view; at least one call shows the list.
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused; removing it from the container lets it be
        // returned again without a parent still attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_call_log, container, false);
        } else {
            if (container != null) container.removeView(rootView);
        }
        // A new adapter is built on every view creation; the null third argument gives it no click
        // handler.
        adapter = new CallLogAdapter(getContext(), new ArrayList<>(), null);

        recyclerView = rootView.findViewById(R.id.call_log_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.empty_view);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        onAction();
    }

    @Override
    public void onAction() {
        observeCallLog();
    }
}
