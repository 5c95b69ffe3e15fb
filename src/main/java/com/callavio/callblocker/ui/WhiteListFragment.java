/*
 * Shows the whitelist of contacts in a pull-to-refresh list and lets the user add entries, remove
 * them, or move them to the block list. onCreateView inflates the layout once and reuses it, and
 * onViewCreated subscribes to the WhitelistViewModel once. Its contact stream feeds the adapter
 * and switches between the list and the empty text, while its error stream shows toasts. Row
 * actions and the add button open dialogs from this package. Confirmed actions go back to the view
 * model or to startAddContact and startReportNumber inherited from BlockListFragment.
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
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.database.WhitelistViewModel;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.adapter.WhiteListAdapter;
import com.callavio.callblocker.dialog.ActionListener;
import com.callavio.callblocker.dialog.BlockListFragment;
import com.callavio.callblocker.util.CallLogger;
import com.callavio.callblocker.util.DateFormatter;

public class WhiteListFragment extends BlockListFragment implements ActionListener {

    /**
     * Used as the tag for remote debug logs, which receive numbers only after
     * CallLogger.maskNumber.
     */
    private static final String TAG = WhiteListFragment.class.getSimpleName();
    private SwipeRefreshLayout refresher;
    private RecyclerView recyclerView;
    private WhiteListAdapter adapter;
    private WhitelistViewModel viewModel;

    private TextView emptyView;
    private View rootView;

    public WhiteListFragment() {
        super();
    }

    /**
     * Handles the two per-row actions the adapter reports; each one asks for confirmation in a
     * dialog before touching the view model.
     */
    private WhiteListAdapter.OnWhiteListActionListener itemListener = new WhiteListAdapter.OnWhiteListActionListener() {
        @Override
        public void onBlock(final WhitelistContact contact) {
            final String number = contact.getNumber();
            final String name = contact.getName();
            // The dialog shows the name when present, otherwise the number, with the formatted
            // date as details.
            String details = DateFormatter.formatDateTime(contact.getDate());

            ActionDialogFragment.newInstance(
                    R.drawable.ic_dialog_blacklist_top,
                    getString(R.string.move_blacklist_title),
                    !TextUtils.isEmpty(name) ? name : number,
                    details,
                    new ActionDialogFragment.PositiveListener() {
                        @Override
                        public void onPositiveClick() {
                            // Deletes through both view-model methods, then starts a block-list
                            // report for the same number and name.
                            viewModel.deleteContacts(contact);
                            viewModel.deleteContact(contact);
                            startReportNumber(number, name);
                            CallLogger.RemoteLogger.debug(TAG, "block: " + CallLogger.maskNumber(contact.getNumber()));
                        }
                    })
                    .show(getChildFragmentManager(), "tag");
        }

        @Override
        public void onRemove(final WhitelistContact contact) {

            // Skipped when there is no context. The message falls back to the literal "this
            // number" when the contact has no name.
            if (getContext() != null) {
                MessageDialog.newInstance(
                        R.drawable.ic_dialog_whitelist_top,
                        getString(R.string.del_white_list_title),
                        getString(R.string.del_white_list_message,
                                TextUtils.isEmpty(contact.getName()) ? "this number" : contact.getName()),
                        new MessageDialog.ActionListener() {
                            @Override
                            public void onPositive() {
                                viewModel.deleteContacts(contact);
                                viewModel.deleteContact(contact);
                                CallLogger.RemoteLogger.debug(TAG, "remove: " + CallLogger.maskNumber(contact.getNumber()));
                            }
                        }).show(getChildFragmentManager(), "tag");
            }
        }
    };

    private void showAddFromLogDialog() {
        NumberListDialogFragment.newInstance(new NumberListDialogFragment.NumberListListener() {
            @Override
            public void onNegativeClick() {
                showAddOptionsDialog();
            }

            @Override
            public void onNumberSelected(String number, String name) {
                startAddContact(number, name);
            }
        }).show(getChildFragmentManager(), null);
    }

    private void observeViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // is returned while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(WhitelistViewModel.class);

        // Every update ends the refresh spinner. The list is shown only when the adapter has
        // items, otherwise the empty text replaces it; INVISIBLE keeps each view's layout space.
        viewModel.getAllContacts().observe(this, (items) -> {
            refresher.setRefreshing(false);
            if (adapter == null) {
                adapter = new WhiteListAdapter(itemListener);
            }
            adapter.setItems(items);
            if (adapter.getItemCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getErrors().observe(this, (result) -> {
            refresher.setRefreshing(false);
            if (adapter == null) {
                adapter = new WhiteListAdapter(itemListener);
            }
            if (result != null) {
                // A no-connection error shows a fixed string resource; any other non-null result
                // shows its own message.
                if (result.getStatus() == Result.State.NO_INTERNET) {
                    showToastRes(R.string.no_connection, Toast.LENGTH_SHORT);
                } else {
                    showToastText(result.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void showAddOptionsDialog() {
        // Each choice starts its flow and then logs its own analytics event; choosing to add a new
        // entry opens the add screen with no number or name.
        IconDialog.newInstance(
                R.drawable.ic_dialog_whitelist_top,
                getString(R.string.add_whitelist_title),
                new IconDialog.AddNumberListener() {
                    @Override
                    public void onAddFromLog() {
                        showAddFromLogDialog();
                        AnalyticsHelper.getInstance().logEvent("verified_verify_log", null);
                    }

                    @Override
                    public void onAddNew() {
                        startAddContact(null, null);
                        AnalyticsHelper.getInstance().logEvent("verified_verify_manual", null);
                    }
                }).show(getChildFragmentManager(), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept. On later calls it is detached from the container
        // passed in, so the same view can be returned and attached again; Android refuses to add a
        // view that still has a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_white_list, container, false);
        } else {
            if (container != null) {
                container.removeView(rootView);
            }
        }

        // Views and listeners are bound again on every call, because this method can run more than
        // once while the cached view is reused.
        refresher = rootView.findViewById(R.id.refresher);
        refresher.setOnRefreshListener(this::onAction);

        rootView.findViewById(R.id.fab_add_number).setOnClickListener((v) -> showAddOptionsDialog());

        recyclerView = rootView.findViewById(R.id.white_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // An existing adapter, and the items it holds, is kept across view recreations.
        if (adapter == null) {
            adapter = new WhiteListAdapter(itemListener);
        }

        recyclerView.setAdapter(adapter);

        emptyView = rootView.findViewById(R.id.empty_view);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Subscribes only once per fragment instance, and the existing observers keep updating the
        // reused views.
        if (viewModel == null) {
            observeViewModel();
        }
    }

    /**
     * Pull-to-refresh handler: calls deleteContacts with null and then refreshContacts. The
     * outcome arrives through the observers from observeViewModel, which stop the spinner.
     */
    @Override
    public void onAction() {
        viewModel.deleteContacts(null);
        viewModel.refreshContacts();
    }
}
