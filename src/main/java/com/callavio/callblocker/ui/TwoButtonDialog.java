/*
 * Shows a non-cancelable dialog with an optional icon, title and message and positive and negative
 * buttons; each button is shown only when it has text. The factory methods store everything in the
 * fragment arguments, and initDialog reads them into fields. onViewCreated looks up the views,
 * then applies those fields through the same public setters callers can use later. It then calls
 * the ready listener. From that point the setters and showProgress/hideProgress may be called,
 * since they all use view fields assigned only in onViewCreated. showProgress dims and disables
 * both buttons while the bar is shown, and hideProgress restores them.
 */
package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import androidx.core.content.res.ResourcesCompat;

import com.callverify.R;
import com.callavio.callblocker.dialog.BaseDialogFragment;

/**
 * Generic Dialog with global texts customization and positive button listener
 * Set text value to display button (hide otherwise)
 */
public class TwoButtonDialog extends BaseDialogFragment {

    public final static String ARG_ICON_ID = "icon_id";
    public final static String ARG_TITLE = "title";
    public final static String ARG_MESSAGE = "message";
    public final static String ARG_BUTTON_TEXT = "button_text";
    public final static String ARG_POS_LISTENER = "pos_listener";
    public final static String ARG_NEG_BUTTON_TEXT = "neg_button_text";
    public final static String ARG_NEG_LISTENER = "neg_listener";


    /**
     * There is no -1 default here: with no arguments iconId stays 0, which setIconResource treats
     * as no icon and hides the view.
     */
    @DrawableRes
    private int iconId;
    private String title;
    private CharSequence message;
    private String positiveText;
    private ActionListener positiveListener;

    private String negativeText;
    private ActionListener negativeListener;

    /**
     * These view references stay null until onViewCreated, and every setter and both progress
     * methods dereference them.
     */
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView iconView;
    private View buttonSeparator;
    private ProgressBar progressBar;
    private ReadyListener readyListener;

    /**
     * Filled in onViewCreated from the text_white and text_white_transparent colors, and used to
     * mark the buttons as enabled or disabled.
     */
    private int enabledTextColor;
    private int disabledTextColor;

    public TwoButtonDialog() {
        super();
    }

    /**
     * Single-button form. It passes a null negative text and listener, so the negative button and
     * separator end up hidden and the negative button would only dismiss.
     */
    public static TwoButtonDialog newInstance(@DrawableRes int iconId,
                                              String title,
                                              CharSequence message,
                                              String positiveText,
                                              ActionListener positiveListener) {
        return newInstanceWithNegative(iconId, title, message, positiveText, positiveListener, null, null);
    }

    public static TwoButtonDialog newInstanceWithNegative(@DrawableRes int iconId,
                                                          String title,
                                                          CharSequence message,
                                                          String positiveText,
                                                          ActionListener positiveListener,
                                                          String negativeText,
                                                          ActionListener negativeListener) {
        TwoButtonDialog f = new TwoButtonDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ICON_ID, iconId);
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putString(ARG_BUTTON_TEXT, positiveText);
        args.putParcelable(ARG_POS_LISTENER, positiveListener);
        args.putString(ARG_NEG_BUTTON_TEXT, negativeText);
        args.putParcelable(ARG_NEG_LISTENER, negativeListener);

        f.setArguments(args);
        // Makes the dialog non-cancelable, so back presses and outside taps don't close it; the
        // buttons are the way out.
        f.setCancelable(false);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_self_test;
    }

    @Override
    public void initDialog() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            iconId = bundle.getInt(ARG_ICON_ID);
            title = bundle.getString(ARG_TITLE);
            message = bundle.getCharSequence(ARG_MESSAGE);
            positiveText = bundle.getString(ARG_BUTTON_TEXT);
            positiveListener = bundle.getParcelable(ARG_POS_LISTENER);
            negativeText = bundle.getString(ARG_NEG_BUTTON_TEXT);
            negativeListener = bundle.getParcelable(ARG_NEG_LISTENER);

        }
    }

    /**
     * Reverses showProgress: hides the bar and restores both buttons' enabled color and
     * clickability. It does not change whether the buttons are visible.
     */
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        positiveButton.setTextColor(enabledTextColor);
        positiveButton.setClickable(true);

        negativeButton.setTextColor(enabledTextColor);
        negativeButton.setClickable(true);
    }

    /**
     * A resource id of 0 hides the button instead of setting text, so 0 means no positive action.
     */
    public void setPositiveText(@StringRes int textId) {
        if (textId != 0) {
            positiveButton.setText(textId);
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
    }

    public void setPositiveText(String text) {
        if (!TextUtils.isEmpty(text)) {
            positiveButton.setText(text);
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener makes the button just dismiss. A non-null listener is called without
     * dismissing, so it has to close the dialog itself if that is wanted.
     */
    public void setPositiveListener(ActionListener listener) {
        if (listener == null) {
            positiveButton.setOnClickListener((v) -> dismiss());
        } else {
            positiveButton.setOnClickListener((v) -> listener.onPositive());
        }
    }

    public void setIconResource(int resId) {
        if (resId != 0) {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    public void setMessage(CharSequence messageText) {
        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as setPositiveText, but it also keeps the separator's visibility in step with the
     * negative button's.
     */
    public void setNegativeText(@StringRes int textId) {
        if (textId != 0) {
            negativeButton.setText(textId);
            negativeButton.setVisibility(View.VISIBLE);
            buttonSeparator.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
            buttonSeparator.setVisibility(View.GONE);
        }
    }

    public void setNegativeText(String text) {
        if (!TextUtils.isEmpty(text)) {
            negativeButton.setText(text);
            negativeButton.setVisibility(View.VISIBLE);
            buttonSeparator.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
            buttonSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Same null rule as setPositiveListener. A negative tap calls the listener's onPositive
     * method, since ActionListener declares only that one method.
     */
    public void setNegativeListener(ActionListener listener) {
        if (listener == null) {
            negativeButton.setOnClickListener((v) -> dismiss());
        } else {
            negativeButton.setOnClickListener((v) -> listener.onPositive());
        }
    }



    /**
     * The listener is only called at the end of onViewCreated, so one set after the view is
     * created is stored but not called for that view.
     */
    public void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    public void setTitle(String titleText) {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the bar to 0 and shows it, then makes both buttons unclickable with the dimmed color.
     * Button visibility is left as it was.
     */
    public void showProgress() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        positiveButton.setTextColor(disabledTextColor);
        positiveButton.setClickable(false);

        negativeButton.setTextColor(disabledTextColor);
        negativeButton.setClickable(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The colors are read here, before any setter runs, so showProgress and hideProgress have
        // real values; until then both are 0.
        enabledTextColor = ResourcesCompat.getColor(getResources(), R.color.text_white, null);
        disabledTextColor = ResourcesCompat.getColor(getResources(), R.color.text_white_transparent, null);

        titleView = view.findViewById(R.id.dialog_title);
        messageView = view.findViewById(R.id.dialog_message);
        positiveButton = view.findViewById(R.id.dialog_button_positive);
        negativeButton = view.findViewById(R.id.dialog_button_negative);
        buttonSeparator = view.findViewById(R.id.dialog_button_separator);
        iconView = view.findViewById(R.id.dialog_icon);
        progressBar = view.findViewById(R.id.dialog_progress_bar);

        // Each setter handles its own empty case, so a 0 icon or a null title, message or button
        // text hides that view, and a null listener means the button dismisses.
        setIconResource(iconId);
        setTitle(title);
        setMessage(message);
        setPositiveListener(positiveListener);
        setPositiveText(positiveText);
        setNegativeListener(negativeListener);
        setNegativeText(negativeText);

        // Runs last, after every view field is assigned and every argument value applied, so the
        // listener can call the setters and progress methods.
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    /**
     * Implements Parcelable so an instance fits in the argument Bundle; writeToParcel writes no
     * fields.
     */
    public static abstract class ActionListener implements Parcelable {

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        public abstract void onPositive();
    }

    /**
     * Called once per onViewCreated, after the dialog's views are bound.
     */
    public interface ReadyListener {
        void onReady();
    }
}
