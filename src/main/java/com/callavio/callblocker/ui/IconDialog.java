/*
 * Shows a dialog offering two ways to add a number: picking it from the call log or entering a new
 * one. A negative button only closes the dialog. newInstance packs the icon, title and listener
 * into the fragment arguments, and initDialog copies them back into fields. onViewCreated then
 * binds those fields to the layout's views. Each add action closes the dialog first and then calls
 * the matching listener method.
 */
package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callverify.R;
import com.callavio.callblocker.dialog.BaseDialogFragment;

/**
 * Add Contact Dialog
 */
public class IconDialog extends BaseDialogFragment {

    public final static String ARG_ICON_ID = "icon_id";
    public final static String ARG_TITLE = "title";
    public final static String ARG_POS_LISTENER = "pos_listener";

    /**
     * Starts at -1, so if there are no arguments the iconId > 0 check in onViewCreated fails and
     * the icon view is left as the layout defines it.
     */
    @DrawableRes
    private int iconId = -1;
    private String title;
    private AddNumberListener positiveListener;


    public IconDialog() {
        super();
    }

    /**
     * The values go into the argument Bundle rather than straight into fields, so they reach the
     * fields only through initDialog.
     */
    public static IconDialog newInstance(@DrawableRes int iconId,
                                         String title,
                                         AddNumberListener firstListener) {
        IconDialog f = new IconDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ICON_ID, iconId);
        args.putString(ARG_TITLE, title);
        args.putParcelable(ARG_POS_LISTENER, firstListener);

        f.setArguments(args);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_selector;
    }

    @Override
    public void initDialog() {
        Bundle bundle = getArguments();
        // A missing icon key comes back from Bundle.getInt as 0, which the iconId > 0 check also
        // treats as no icon.
        if (bundle != null) {
            iconId = bundle.getInt(ARG_ICON_ID);
            title = bundle.getString(ARG_TITLE);
            positiveListener = bundle.getParcelable(ARG_POS_LISTENER);

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(R.id.dialog_title);
        TextView actionFromLog = view.findViewById(R.id.action_add_from_log);
        TextView actionAddNew = view.findViewById(R.id.action_add_new);
        ImageView iconView = view.findViewById(R.id.dialog_icon);

        view.findViewById(R.id.dialog_button_negative).setOnClickListener((v) -> dismiss());

        if (iconId > 0) {
            iconView.setImageResource(iconId);
            iconView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        // With a null listener this code sets no click handler on either add action, so only the
        // negative button reacts.
        if (positiveListener != null) {
            actionFromLog.setOnClickListener((v) -> {
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onAddFromLog();
                }
            });
            actionAddNew.setOnClickListener((v) -> {
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onAddNew();
                }
            });
        }
    }

    /**
     * Callers subclass this and implement both callbacks. Implementing Parcelable only lets an
     * instance be put in the argument Bundle, and writeToParcel writes no fields.
     */
    public static abstract class AddNumberListener implements Parcelable {

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        public abstract void onAddFromLog();

        public abstract void onAddNew();
    }

}
