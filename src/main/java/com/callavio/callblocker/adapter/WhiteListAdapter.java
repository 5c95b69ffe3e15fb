/*
 * Shows whitelisted contacts in a RecyclerView, one swipeable row per contact with its number and
 * name. setItems copies entries into the adapter's own list and rebinds every row, and the inner
 * view holder reads that list and the listener from the adapter. Swiping rotates the row's arrow.
 * The remove and block buttons each report the contact at the row's current position to a separate
 * listener method. The adapter never changes its list by itself, so a removal shows only after a
 * new setItems.
 */
package com.callavio.callblocker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.callverify.R;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.callavio.callblocker.database.WhitelistContact;

import java.util.ArrayList;
import java.util.List;

public class WhiteListAdapter extends RecyclerView.Adapter<WhiteListAdapter.WhiteListViewHolder> {
    /**
     * May be null; both buttons then do nothing.
     */
    private OnWhiteListActionListener listener;

    /**
     * Never replaced; setItems copies into it, so no caller's list is shared.
     */
    private List<WhitelistContact> items = new ArrayList<>();

    public WhiteListAdapter(OnWhiteListActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public WhiteListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.white_list_item, viewGroup, false);

        return new WhiteListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WhiteListViewHolder holder, int position) {
        // Leaves the holder untouched when the list is empty.
        if (items != null && items.size() > 0)
            holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Replaces the contents with a copy of the given entries and rebinds all rows; a null argument
     * throws from addAll.
     */
    public void setItems(List<WhitelistContact> items) {
        this.items.clear();

        this.items.addAll(items);

        notifyDataSetChanged();
    }

    class WhiteListViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private TextView nameText;
        private TextView removeButton;
        private TextView blockButton;
        private ImageView removeArrow;
        private SwipeLayout swipeLayout;

        WhiteListViewHolder(View view) {
            super(view);

            numberText = view.findViewById(R.id.number);
            nameText = view.findViewById(R.id.name);
            removeButton = view.findViewById(R.id.remove_button);
            blockButton = view.findViewById(R.id.block_button);
            removeArrow = view.findViewById(R.id.remove_arrow);
            swipeLayout = view.findViewById(R.id.swipe_layout);

            // Flips the arrow 180 degrees about its centre over 200 ms as the row starts to open,
            // and back as it starts to close. Each flip runs only when the layout reports Middle
            // at that moment, and fillAfter holds the end angle.
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Middle) {
                        RotateAnimation animation = new RotateAnimation(0.0f, 180.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(200);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setFillAfter(true);

                        removeArrow.startAnimation(animation);
                    }
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Middle) {
                        RotateAnimation animation = new RotateAnimation(180.0f, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(200);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.setFillAfter(true);

                        removeArrow.startAnimation(animation);
                    }
                }
            });

            // Both buttons look up the row from the current list at position getAdapterPosition();
            // a tap while the list is being rebuilt, with no position yet, is dropped.
            removeButton.setOnClickListener(v -> {
                if (listener != null && items != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onRemove(items.get(getAdapterPosition()));
            });
            blockButton.setOnClickListener(v -> {
                if (listener != null && items != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onBlock(items.get(getAdapterPosition()));
            });
        }

        /**
         * Binds only the number and name; the button handlers were set once in the constructor and
         * look the contact up at tap time.
         */
        void bind(WhitelistContact item) {
            numberText.setText(item.getNumber());
            nameText.setText(item.getName());
        }
    }

    /**
     * onRemove and onBlock receive the tapped contact; what either one does to the lists is up to
     * the implementer.
     */
    public interface OnWhiteListActionListener {
        void onRemove(WhitelistContact item);

        void onBlock(WhitelistContact item);
    }
}
