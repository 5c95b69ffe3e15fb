/*
 * Lists purchasable billing products in a dialog and reports the user's choice or dismissal
 * through a Parcelable listener taken from the arguments. onViewCreated builds the list and
 * adapter, asks the shared billing object for product details, and registers this fragment as its
 * BillingListener. onDestroyView clears that registration again. A product tap goes to
 * onProductSelected. The close button and a cancel (back press or outside touch) both go to
 * onCloseClicked.
 */
package com.callavio.callblocker.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.callverify.R;
import com.callavio.callblocker.billing.AppFeatures;
import com.callavio.callblocker.adapter.SkuListAdapter;
import com.callavio.callblocker.dialog.BaseDialogFragment;

import java.util.List;

public class BillingDialogFragment extends BaseDialogFragment implements AppFeatures.BillingListener {
    public static final String KEY_POS_LISTENER = "pos_listener";

    private RecyclerView recyclerView;
    private SkuListAdapter adapter;
    private TextView emptyView;

    private ProductSelectListener listener;

    public static BillingDialogFragment newInstance(ProductSelectListener listener) {
        BillingDialogFragment fragment = new BillingDialogFragment();
        Bundle b = new Bundle();
        b.putParcelable(KEY_POS_LISTENER, listener);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * loadSkus answers through a callback; a null context there means the fragment is no longer
     * attached, so the views are not touched.
     */
    private void observeProducts() {
        AppFeatures.getBilling().loadSkus((billingResult, skus) -> {
            if (getContext() == null) {
                return;
            }
            // Normally the adapter already exists from onViewCreated; this only builds one if it
            // is still null.
            if (adapter == null) {
                adapter = new SkuListAdapter(product -> {
                    ProductSelectListener l = listener;
                    if (l != null) {
                        l.onProductSelected(product);
                    }
                });
            }
            // A null or empty product list shows the empty view and hides the list; one or more
            // products does the reverse.
            if (skus != null && skus.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            }
            // The adapter receives the list even when it is null or empty.
            adapter.setSkus(skus);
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
    public void onDestroyView() {
        // Undoes the setListener(this) call from onViewCreated, so purchase updates stop reaching
        // this fragment once its view is gone.
        AppFeatures.getBilling().setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SkuListAdapter(product -> {
            ProductSelectListener l = listener;
            if (l != null) {
                l.onProductSelected(product);
            }
        });

        recyclerView = view.findViewById(R.id.dialog_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty_view);

        Button button_negative = view.findViewById(R.id.dialog_button_negative);
        // The shared list layout's negative button is relabelled as a close button for this
        // dialog.
        button_negative.setText(R.string.billing_button_close);
        button_negative.setOnClickListener(v -> {
            dismiss();
            ProductSelectListener l = listener;
            if (l != null) {
                l.onCloseClicked();
            }
        });

        // Products are requested before this fragment registers as the billing listener; both
        // happen after the adapter and views are ready.
        observeProducts();

        AppFeatures.getBilling().setListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_list;
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // A purchase change only redraws the rows already held by the adapter; it does not reload
        // the products.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported the same way as the close button, before the base class handles the
        // cancel.
        ProductSelectListener l = listener;
        if (l != null) {
            l.onCloseClicked();
        }
        super.onCancel(dialog);
    }

    /**
     * Callers subclass this to handle a chosen product and a close; it is Parcelable so it can
     * travel in the arguments Bundle.
     */
    public static abstract class ProductSelectListener implements Parcelable {
        public abstract void onProductSelected(SkuDetails product);
        public abstract void onCloseClicked();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
