/*
 * Lists call log entries in a RecyclerView, each row showing a highlighted date, the caller's name
 * or number, and a status text, colour and icon. Three colours are resolved once from resources in
 * the constructor and reused by every bind. The list passed to the constructor is held, not
 * copied, and setItems clears and refills that same list object, so the caller's list changes with
 * it. Tapping a row passes its call log entry to the listener.
 */
package com.callavio.callblocker.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.callverify.R;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.util.DateFormatter;

import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {
    /**
     * May be null; row taps are then ignored.
     */
    private final OnCallLogClickListener listener;
    private List<CallLog> items;

    /**
     * Resolved in the constructor: primaryColor highlights the date, and textColor and buttonColor
     * colour the status text.
     */
    @ColorInt
    private int primaryColor;
    @ColorInt
    private int textColor;
    @ColorInt
    private int buttonColor;


    public CallLogAdapter(Context context, List<CallLog> items, OnCallLogClickListener listener) {
        this.items = items;
        this.listener = listener;

        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        textColor = ContextCompat.getColor(context, R.color.text_call_log_item);
        buttonColor = ContextCompat.getColor(context, R.color.bg_button_pink);
    }

    @NonNull
    @Override
    public CallLogViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.call_log_item, viewGroup, false);

        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallLogViewHolder holder, int position) {
        // Binds the entry at this position together with the listener, which the holder attaches
        // to the row.
        if (items != null && items.size() > 0)
            holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Empties and refills the list given at construction, so that list must be non-null and
     * mutable.
     */
    public void setItems(List<CallLog> items) {
        this.items.clear();

        this.items.addAll(items);

        notifyDataSetChanged();
    }

    public interface OnCallLogClickListener {
        void onItemClick(CallLog callLog);
    }

    class CallLogViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView nameOrNumberText;
        private TextView callSourceText;
        private ImageView callStatusIcon;

        CallLogViewHolder(View view) {
            super(view);

            dateText = view.findViewById(R.id.date);
            nameOrNumberText = view.findViewById(R.id.name_or_number);
            callSourceText = view.findViewById(R.id.call_source);
            callStatusIcon = view.findViewById(R.id.call_status);
        }

        // Call statuses: 0 new verified, 1 verified, 2 blocked,
        // 3 forwarded to verification, 4 allowed by bypass
        @ColorInt
        private int getStatusColor(int status) {
            // Statuses 0 and 1 use the regular text colour, and 2 to 4 the highlight colour; any
            // other value returns 0.
            switch (status) {
                case 0:
                case 1:
                    return textColor;
                case 2:
                case 3:
                case 4:
                    return buttonColor;
            }

            return 0;
        }

        @DrawableRes
        private int getStatusIcon(int status) {
            // Maps 2 and 3 to the block icon, 0 to the allowed icon, 1 and 4 to the bypassed icon,
            // and any other status to 0.
            switch (status) {
                case 2:
                case 3:
                    return R.drawable.ic_block;
                case 0:
                    return R.drawable.ic_call_allowed;
                case 1:
                case 4:
                    return R.drawable.ic_call_bypassed;
            }

            return 0;
        }

        @StringRes
        private int getStatusText(int status) {
            // Unlike the colour and icon, an unknown status still gets a text, the undefined-call
            // string. Example: status 4 yields the by-pass text, the highlight colour and the
            // bypassed icon.
            switch (status) {
                case 0:
                    return R.string.call_from_new_verified;
                case 1:
                    return R.string.call_from_verified;
                case 2:
                    return R.string.call_from_blocked;
                case 4:
                    return R.string.call_enable_by_pass;
                case 3:
                    return R.string.call_forwarded_to_verification;
            }

            return R.string.call_from_undefined;
        }

        void bind(CallLog callLog, OnCallLogClickListener listener) {
            Spannable dateSpannable = DateFormatter.formatDateHighlighted(callLog.getDate(), primaryColor);
            dateText.setText(dateSpannable);

            // TextUtils.isEmpty treats a null name and an empty name alike, so either one falls
            // back to the number.
            if (!TextUtils.isEmpty(callLog.getName()))
                nameOrNumberText.setText(callLog.getName());
            else
                nameOrNumberText.setText(callLog.getNumber());

            callSourceText.setText(getStatusText(callLog.getStatus()));
            callSourceText.setTextColor(getStatusColor(callLog.getStatus()));
            callStatusIcon.setImageResource(getStatusIcon(callLog.getStatus()));

            // Set on every bind rather than once in the constructor, so a recycled row's click
            // reports the entry it now shows.
            itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onItemClick(callLog);
            });
        }
    }
}
