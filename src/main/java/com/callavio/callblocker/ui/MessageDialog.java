/*
 * Shows a message dialog with an optional icon, title and body text and one or two buttons.
 * newInstance stores the inputs as fragment arguments, and initDialog reads them into fields.
 * onViewCreated shows each optional view only when its value is present. Without a listener, only
 * a positive button that dismisses is set up. With one, the positive and negative buttons and
 * their separator appear, and the positive button closes the dialog before calling onPositive.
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

import androidx.core.content.ContextCompat;

import com.callverify.R;
import com.callavio.callblocker.dialog.BaseDialogFragment;

/**
 * Simple Message Dialog with optional positive action
 */
public class MessageDialog extends BaseDialogFragment {

    public final static String ARG_ICON_ID = "icon_id";
    public final static String ARG_TITLE = "title";
    public final static String ARG_MESSAGE = "message";
    public final static String ARG_POS_LISTENER = "pos_listener";

    /**
     * -1 stays when there are no arguments. Like the 0 that Bundle.getInt returns for a missing
     * key, it fails the iconId > 0 test, so no image is set.
     */
    @DrawableRes
    private int iconId = -1;
    private String title;
    private String message;
    private ActionListener positiveListener;

    public MessageDialog() {
        super();
    }

    /**
     * Any argument may be null or 0; a null listener gives the single-button form.
     */
    public static MessageDialog newInstance(@DrawableRes int iconId,
                                            String title,
                                            String message,
                                            ActionListener positiveListener) {
        MessageDialog f = new MessageDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ICON_ID, iconId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putParcelable(ARG_POS_LISTENER, positiveListener);

        f.setArguments(args);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_simple;
    }

    @Override
    public void initDialog() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            iconId = bundle.getInt(ARG_ICON_ID);
            title = bundle.getString(ARG_TITLE);
            message = bundle.getString(ARG_MESSAGE);
            positiveListener = bundle.getParcelable(ARG_POS_LISTENER);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = view.findViewById(R.id.dialog_title);
        TextView messageView = view.findViewById(R.id.dialog_message);
        Button positiveButton = view.findViewById(R.id.dialog_button_positive);
        Button negativeButton = view.findViewById(R.id.dialog_button_negative);
        ImageView iconView = view.findViewById(R.id.dialog_icon);

        if (iconId > 0) {
            iconView.setImageResource(iconId);
            iconView.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        // The message is skipped when the fragment has no context, because the color lookup needs
        // one. When shown, it gets a size of 14 sp and the text_dialog_message color, set in code
        // on top of the layout.
        if (!TextUtils.isEmpty(message) && getContext() != null) {
            messageView.setText(message);
            messageView.setTextSize(14);
            messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dialog_message));
            messageView.setVisibility(View.VISIBLE);
        }

        // In this branch the negative button and separator are not touched, so they stay as the
        // layout defines them.
        if (positiveListener == null) {
            positiveButton.setOnClickListener((v) -> dismiss());
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setOnClickListener((v) -> {
                // Dismissal is requested before the callback, so the dialog closes whatever
                // onPositive does.
                dismiss();
                positiveListener.onPositive();
            });
            negativeButton.setOnClickListener((v) -> dismiss());
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_button_separator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callers subclass this. Implementing Parcelable lets an instance travel in the argument
     * Bundle, and writeToParcel writes nothing.
     */
    public  static abstract class ActionListener implements Parcelable {

        public abstract void onPositive();

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
