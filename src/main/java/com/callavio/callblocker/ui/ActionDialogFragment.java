/*
 * Shows a confirmation-style dialog with an optional icon, title, message and date, plus a
 * positive and a negative button. newInstance packs every value, including the listener, into the
 * arguments Bundle, and initDialog copies them back into fields. onViewCreated then reads those
 * fields to fill the views. The positive button first dismisses the dialog, then calls the
 * listener. The negative button only dismisses it.
 */
package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callverify.R;
import com.callavio.callblocker.dialog.BaseDialogFragment;

public class ActionDialogFragment extends BaseDialogFragment {

    /**
     * Bundle keys shared by newInstance and initDialog; a value written under one key is read back
     * under the same key.
     */
    public static final String KEY_ICON_ID = "icon_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_POS_LISTENER = "pos_listener";
    public static final String KEY_DATE = "date";


    /**
     * Stays -1 when there are no arguments, and -1 fails the iconId > 0 test, so the icon is not
     * shown.
     */
    @DrawableRes
    private int iconId = -1;
    private String title;
    private String message;
    private String date;
    private PositiveListener positiveListener;


    public static ActionDialogFragment newInstance(@DrawableRes int iconId, String title, String message, String date, PositiveListener listener) {
        ActionDialogFragment fragment = new ActionDialogFragment();
        Bundle b = new Bundle();
        b.putInt(KEY_ICON_ID, iconId);
        b.putString(KEY_TITLE, title);
        b.putString(KEY_MESSAGE, message);
        b.putString(KEY_DATE, date);
        // The listener can be stored here only because PositiveListener implements Parcelable.
        b.putParcelable(KEY_POS_LISTENER, listener);
        fragment.setArguments(b);
        return fragment;
    }


    @Override
    public void initDialog() {
        Bundle b = getArguments();
        if (b != null) {
            // getInt returns 0 for a missing key; 0 is also rejected by the iconId > 0 check
            // below.
            iconId = b.getInt(KEY_ICON_ID);
            title = b.getString(KEY_TITLE);
            message = b.getString(KEY_MESSAGE);
            date = b.getString(KEY_DATE);
            positiveListener = b.getParcelable(KEY_POS_LISTENER);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title_v = view.findViewById(R.id.dialog_title);
        TextView message_v = view.findViewById(R.id.dialog_name_or_number);
        TextView dateV = view.findViewById(R.id.dialog_date);

        Button button_positive = view.findViewById(R.id.dialog_button_positive);
        Button button_negative = view.findViewById(R.id.dialog_button_negative);
        ImageView icon = view.findViewById(R.id.dialog_icon);

        // Only a positive resource id makes the icon visible; for -1 or 0 it keeps its layout
        // visibility.
        if (iconId > 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(title)) {
            title_v.setText(title);
            title_v.setVisibility(View.VISIBLE);
        }
        // An empty or null message or date leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(message)) {
            message_v.setText(message);
        }
        if (!TextUtils.isEmpty(date)) {
            dateV.setText(date);
        }
        // Without a listener the positive button gets no click handler at all, so tapping it does
        // nothing.
        if (positiveListener != null) {
            button_positive.setOnClickListener(v -> {
                dismiss();
                // The field is read into a local at click time and null-checked before the call.
                PositiveListener l = positiveListener;
                if (l != null) {
                    l.onPositiveClick();
                }
            });
        }
        button_negative.setOnClickListener(v -> dismiss());
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_add_item;
    }

    /**
     * Callers subclass this to supply onPositiveClick; the Parcelable methods exist so an instance
     * can be put into the arguments Bundle.
     */
    public static abstract class PositiveListener implements Parcelable {
        public abstract void onPositiveClick();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
