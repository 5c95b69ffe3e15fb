/*
 * Shows blocked numbers in a RecyclerView, one swipeable row per entry with its number and reason.
 * The adapter keeps its own list, which setItems refills before rebinding every row. Each view
 * holder reads that list and the listener from the enclosing adapter. Swiping a row rotates its
 * arrow, and tapping its remove button passes the entry at the row's current position to the
 * listener. A row disappears only when a new list arrives through setItems.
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
import com.callavio.callblocker.database.BlacklistItem;

import java.util.ArrayList;
import java.util.List;

public class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.BlackListViewHolder> {
    /**
     * Receives remove taps; may be null, in which case taps do nothing.
     */
    private OnBlackListRemoveListener listener;

    /**
     * Owned by the adapter and never replaced, so a caller's list is copied into it rather than
     * shared.
     */
    private List<BlacklistItem> items = new ArrayList<>();

    public BlackListAdapter(OnBlackListRemoveListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BlackListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.black_list_item, viewGroup, false);

        return new BlackListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BlackListViewHolder holder, int position) {
        // Binds the entry at this position; the guard leaves the holder as it is when the list is
        // empty.
        if (items != null && items.size() > 0)
            holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Replaces the old entries with a copy of the given ones, so later changes to the caller's
     * list are not seen until setItems is called again. The argument must not be null, since
     * addAll throws on it.
     */
    public void setItems(List<BlacklistItem> items) {
        this.items.clear();

        this.items.addAll(items);

        // notifyDataSetChanged rebinds every visible row, because the whole contents may differ.
        notifyDataSetChanged();
    }

    class BlackListViewHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private TextView reasonText;
        private ImageView removeArrow;
        private SwipeLayout swipeLayout;

        BlackListViewHolder(View view) {
            super(view);

            numberText = view.findViewById(R.id.number);
            reasonText = view.findViewById(R.id.reason);
            removeArrow = view.findViewById(R.id.remove_arrow);
            swipeLayout = view.findViewById(R.id.swipe_layout);

            // Rotates the arrow half a turn about its own centre over 200 ms when the row starts
            // opening, and back when it starts closing. fillAfter keeps the final angle, so the
            // arrow stays flipped between swipes. Each rotation runs only if the layout reports
            // Middle when the callback fires.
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

            // getAdapterPosition() is NO_POSITION while the list is being rebuilt; such a tap is
            // dropped.
            view.findViewById(R.id.remove_button).setOnClickListener(v -> {
                if (listener != null && items != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onRemove(items.get(getAdapterPosition()));
            });
        }

        /**
         * Shows the entry's number and reason; it runs on every bind, so a recycled row shows the
         * entry it now holds.
         */
        void bind(BlacklistItem item) {
            numberText.setText(item.getPhoneNumber());
            reasonText.setText(item.getReason());
        }
    }

    /**
     * Called with the entry whose remove button was tapped; the adapter itself does not drop the
     * entry.
     */
    public interface OnBlackListRemoveListener {
        void onRemove(BlacklistItem item);
    }

}
