/*
 * Shows billing products in a RecyclerView, each row with a title, description, price, fixed
 * launcher icon and a button. The button's text and background depend on which subscription
 * AppFeatures reports as active. setSkus swaps in the list by reference and rebinds all rows.
 * Button taps look up the product at the row's current position and pass it to the listener given
 * to the adapter.
 */
package com.callavio.callblocker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.callverify.R;
import com.callavio.callblocker.billing.AppFeatures;

import java.util.List;

public class SkuListAdapter extends RecyclerView.Adapter<SkuListAdapter.SkuViewHolder> {
    private final OnSkuClickListener listener;
    /**
     * Null until setSkus is called; a null list counts as zero rows.
     */
    private List<SkuDetails> skus;

    public SkuListAdapter(OnSkuClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public SkuViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sku_list_item, viewGroup, false);

        return new SkuViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull SkuViewHolder holder, int position) {
        // getSku yields null when there is no list, and the holder is then left unbound.
        final SkuDetails sku = getSku(position);

        if (sku != null) {
            holder.bind(sku);
        }
    }



    @Override
    public int getItemCount() {
        return skus == null ? 0 : skus.size();
    }

    /**
     * Keeps the caller's list object rather than a copy; null is accepted and shows no rows.
     */
    public void setSkus(List<SkuDetails> skus) {
        this.skus = skus;

        notifyDataSetChanged();
    }

    private SkuDetails getSku(int position) {
        return skus == null ? null : skus.get(position);
    }

    public interface OnSkuClickListener {
        void onSkuClick(SkuDetails sku);
    }

    class SkuViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView priceText;
        private TextView descriptionText;
        private Button stateButton;
        private ImageView icon;

        SkuViewHolder(View view, OnSkuClickListener listener) {
            super(view);

            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            descriptionText = view.findViewById(R.id.description);
            icon = view.findViewById(R.id.sku_icon);
            stateButton = view.findViewById(R.id.state_button);

            stateButton.setOnClickListener(v -> {
                // getAdapterPosition() gives the current position; it can throw if the list has changed since
                // binding.
                listener.onSkuClick(SkuListAdapter.this.getSku(getAdapterPosition()));
            });

            // The button is enabled here once, and this adapter never disables it.
            stateButton.setEnabled(true);
        }

        void bind(SkuDetails sku) {
            titleText.setText(sku.getTitle());
            descriptionText.setText(sku.getDescription());
            priceText.setText(sku.getPrice());

            // Both are recomputed from AppFeatures on each bind, so a change in subscription state
            // appears when the rows are rebound, for example after setSkus.
            stateButton.setText(getButtonText(sku.getSku()));
            stateButton.setBackgroundResource(getButtonBackground(sku.getSku()));

            icon.setImageResource(R.mipmap.ic_launcher);
        }

        /**
         * Pink when the row's own subscription is active and blue otherwise; any id other than the
         * two known ones gets blue.
         */
        private int getButtonBackground(String skuId) {

            if ("monthly_subscription".equals(skuId)) {
                if (AppFeatures.getInstance().isMonthlySubscriptionActive()) {
                    return R.drawable.bg_button_pink;
                } else {
                    return R.drawable.bg_button_blue;
                }
            } else if ("annual_subscription".equals(skuId)) {
                if (AppFeatures.getInstance().isAnnualSubscriptionActive()) {
                    return R.drawable.bg_button_pink;
                } else {
                    return R.drawable.bg_button_blue;
                }
            }

            return R.drawable.bg_button_blue;
        }

        /**
         * Gives the purchased text when the row's own subscription is active, the change text when
         * only the other one is, and the buy text otherwise or for an unknown id. Example: with
         * only the annual plan active, the monthly row shows the change text on a blue background.
         */
        private int getButtonText(String skuId) {
            if ("monthly_subscription".equals(skuId)) {
                if (AppFeatures.getInstance().isMonthlySubscriptionActive()) {
                    return R.string.billing_button_purchased;
                } else if (AppFeatures.getInstance().isAnnualSubscriptionActive()) {
                    return R.string.billing_button_change;
                }
            } else if ("annual_subscription".equals(skuId)) {
                if (AppFeatures.getInstance().isAnnualSubscriptionActive()) {
                    return R.string.billing_button_purchased;
                } else if (AppFeatures.getInstance().isMonthlySubscriptionActive()) {
                    return R.string.billing_button_change;
                }
            }

            return R.string.billing_button_buy;
        }
    }
}
