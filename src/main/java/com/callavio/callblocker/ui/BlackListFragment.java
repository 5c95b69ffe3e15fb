/*
 * Shows the user's blacklist with swipe-to-refresh, an empty state, and buttons for adding
 * numbers. Adding offers a manual entry, a pick from the call log (NumberListDialogFragment), or
 * blocking the last caller. The picker's negative button leads back to the add dialog. Removing
 * asks for confirmation in MessageDialog, and a RemoveNumberAction then deletes through this
 * fragment's package-visible viewModel. The view model's item and error LiveData both stop the
 * refresh spinner; items also switch between the list and the empty view.
 */
package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.callverify.R;
import com.callavio.callblocker.api.Result;
import com.callavio.callblocker.database.BlacklistViewModel;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.adapter.BlackListAdapter;
import com.callavio.callblocker.dialog.ActionListener;
import com.callavio.callblocker.dialog.BlockListFragment;

public class BlackListFragment extends BlockListFragment implements ActionListener {
    /**
     * Package-visible because RemoveNumberAction uses it as the log tag.
     */
    static final String TAG = BlackListFragment.class.getSimpleName();
    /**
     * Package-visible so RemoveNumberAction can delete through it; it is null until observeData
     * runs.
     */
    BlacklistViewModel viewModel;

    private View rootView;
    private SwipeRefreshLayout refresher;
    private RecyclerView recyclerView;
    private BlackListAdapter adapter;
    private TextView emptyView;

    
    /**
     * Asks for confirmation before removing; an item with an empty number is shown as "this
     * number" in the message.
     */
    private BlackListAdapter.OnBlackListRemoveListener removeListener = (item) -> {
        if(getContext() == null) return;
        MessageDialog.newInstance(R.drawable.ic_dialog_blacklist_top,
                getString(R.string.del_black_list_title),
                getString(R.string.del_black_list_message, TextUtils.isEmpty(item.getPhoneNumber())? "this number":item.getPhoneNumber()),
                new RemoveNumberAction(this, item)).show(getChildFragmentManager(),"tag");
    };

    /**
     * Choosing a number hands it and its name to startReportNumber; the negative button goes back
     * to the add-number dialog rather than just closing.
     */
    private void showNumberPicker() {
        NumberListDialogFragment.newInstance(new NumberListDialogFragment.NumberListListener() {
            @Override
            public void onNegativeClick() { showAddNumberDialog();
            }
            @Override
            public void onNumberSelected(String phoneNumber, String displayName) { startReportNumber(phoneNumber, displayName); }
        }).show(getChildFragmentManager(), null);
    }

    private void observeData() {
        // The view model is scoped to this fragment, and both observers use the fragment as
        // lifecycle owner, not the view. onViewCreated therefore calls this only while viewModel
        // is still null, so observers are not added again when the view is recreated.
        viewModel = ViewModelProviders.of(this).get(BlacklistViewModel.class);

        viewModel.getItems().observe(this, numbers -> {
            // Any delivery, items or error, ends the swipe refresh spinner.
            refresher.setRefreshing(false);
            if (adapter == null) {
                adapter = new BlackListAdapter(removeListener);
            }
            adapter.setItems(numbers);
            // Visibility follows the adapter's count after setItems, so an empty or null list
            // shows the empty view.
            if(adapter.getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getErrorLiveData().observe(this, error -> {
            refresher.setRefreshing(false);
            if (adapter == null) {
                adapter = new BlackListAdapter(removeListener);
            }
            if (error != null) {
                // A missing connection gets a fixed string resource; any other error shows its own
                // message.
                if (error.getStatus() == Result.State.NO_INTERNET) {
                    showToastRes(R.string.no_connection, Toast.LENGTH_SHORT);
                } else {
                    showToastText(error.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void showAddNumberDialog() {
        IconDialog.newInstance(R.drawable.ic_dialog_blacklist_top, getString(R.string.add_blacklist_title),
                new IconDialog.AddNumberListener() {
                    @Override
                    public void onAddNew() {
                        // Null number and name start a blank manual report; the event is logged
                        // after the report starts.
                        startReportNumber(null, null);
                        AnalyticsHelper.getInstance().logEvent("blocked_block_manual", null);
                    }
                    @Override
                    public void onAddFromLog() { showNumberPicker(); }
                }).show(getChildFragmentManager(), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the view is recreated; it is
        // detached from the passed container first so it can be returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_black_list, container, false);
        } else {
            if (container != null) container.removeView(rootView);
        }

        refresher = rootView.findViewById(R.id.refresher);
        // A swipe runs onAction, which reloads the list; the spinner stops when the item or error
        // LiveData next delivers.
        refresher.setOnRefreshListener(this::onAction);

        View fab = rootView.findViewById(R.id.fab_add_number);
        fab.setOnClickListener(v-> showAddNumberDialog());

        rootView.findViewById(R.id.fab_add_last_number).setOnClickListener( v -> {
            showBlacklistPrompt();
            AnalyticsHelper.getInstance().logEvent("blocked_blocklastcaller", null);
        });

        recyclerView = rootView.findViewById(R.id.black_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter survives view recreation along with rootView, so existing items stay in
        // place until new data arrives.
        if(adapter == null) {
            adapter = new BlackListAdapter(removeListener);
        }
        recyclerView.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.empty_view);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (viewModel == null) {
            observeData();
        }
    }

    @Override
    public void onAction() {
        // deleteItems is called with null before refreshItems, in that order.
        viewModel.deleteItems(null);
        viewModel.refreshItems();
    }
}
