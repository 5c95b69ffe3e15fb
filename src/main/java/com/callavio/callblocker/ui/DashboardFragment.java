/*
 * Drives the dashboard: blocked-call counts and the snooze controls. The four counters are
 * refreshed whenever the call log LiveData changes. Snooze length comes from preset radio buttons
 * or from minus/plus buttons in a custom panel, which stay within 1 to 24 hours. The snooze end
 * LiveData from CallManager decides what is shown. While a snooze is running, the setup controls
 * are replaced by the expiry time and a cancel button. When it ends, they come back with the
 * custom panel in its previous open or closed state.
 */
package com.callavio.callblocker.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.callverify.R;
import com.callavio.callblocker.database.CallLogViewModel;
import com.callavio.callblocker.service.AnalyticsHelper;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.dialog.ActionListener;
import com.callavio.callblocker.dialog.BlockListFragment;
import com.callavio.callblocker.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;

public class DashboardFragment extends BlockListFragment implements ActionListener {
    private static final int SECONDS_PER_HOUR = 60*60;


    private View rootView;

    private TextView expiresText;
    private TextView startSnoozeButton;
    private TextView cancelSnoozeButton;
    private TextView snoozeHoursText;

    private RadioGroup periodSelector;
    private LinearLayout customLayout;
    private ImageView expandButton;
    private ImageView minusHoursButton;
    private ImageView plusHoursButton;

    /**
     * Remembered so the custom panel can be restored to the same open or closed state once a
     * snooze ends.
     */
    private boolean customVisible;

    /**
     * Hours of the next snooze; set to 4 during onCreateView by checking the 4-hour preset.
     */
    private int snoozeHours;


    private void setCustomOpen(boolean shouldOpen) {
        if (shouldOpen) {
            // The preset group is disabled while the custom panel is open and enabled again when
            // it closes.
            periodSelector.setEnabled(false);
            expandButton.setImageResource(R.drawable.ic_expand_less_white_24dp);
            customLayout.setVisibility(View.VISIBLE);
        } else {
            periodSelector.setEnabled(true);
            expandButton.setImageResource(R.drawable.ic_expand_more_white_24dp);
            customLayout.setVisibility(View.GONE);
        }
        customVisible = shouldOpen;
    }

    private void setSnoozeHours(int hours) {
        snoozeHours = hours;
        // Exactly one hour uses the singular string; any other count is formatted into the plural
        // string.
        if (snoozeHours == 1) {
            snoozeHoursText.setText(Html.fromHtml(getString(R.string.snooze_hour)));
        } else {
            snoozeHoursText.setText(Html.fromHtml(getString(R.string.snooze_hours, snoozeHours)));
        }
        // Enables the buttons so hours stay in 1..24. At 1 minus is disabled and plus enabled; at
        // 24 or more plus is disabled and minus enabled (the early return skips the enable below);
        // in between both are enabled. For example 24 gives minus on and plus off.
        if (snoozeHours <= 1) {
            minusHoursButton.setEnabled(false);
        } else if (snoozeHours >= 24) {
            minusHoursButton.setEnabled(true);
            plusHoursButton.setEnabled(false);
            return;
        } else {
            minusHoursButton.setEnabled(true);
        }
        plusHoursButton.setEnabled(true);
    }

    /**
     * A negative field means no start time: time stays 0, so the count covers every blocked call.
     * Otherwise the calendar is shifted back from now; for example DAY_OF_YEAR with -7 gives the
     * time seven days ago in milliseconds.
     */
    private void updateBlockedCount(CallLogViewModel viewModel,
                                    final int field, final int amount, final int id) {
        long time = 0;
        if (field >= 0) {
            final Calendar c = Calendar.getInstance();
            c.add(field, amount);
            time = c.getTimeInMillis();
        }
        // The count arrives in a callback and is written into the TextView with the given id under
        // rootView.
        viewModel.countBlockedSince(time, count -> {
            TextView countText = rootView.findViewById(id);
            countText.setText(String.valueOf(count));
        });
    }

    private void startSnooze(int seconds) {
        // The length is passed in seconds; the cancel button passes 0.
        CallManager.getInstance().snooze(getContext(), seconds);
    }

    private void showSnoozeExpiry(Date expiry) {
        // A non-null expiry means a snooze is running: the setup controls are hidden and the
        // expiry text and cancel button are shown.
        if (expiry != null) {
            expandButton.setVisibility(View.GONE);
            periodSelector.setVisibility(View.GONE);
            customLayout.setVisibility(View.GONE);
            startSnoozeButton.setVisibility(View.GONE);
            expiresText.setText(formatExpiry(expiry));
            expiresText.setVisibility(View.VISIBLE);
            cancelSnoozeButton.setVisibility(View.VISIBLE);
        } else {
            expiresText.setText(null);
            expiresText.setVisibility(View.GONE);
            cancelSnoozeButton.setVisibility(View.GONE);
            // The custom panel is reopened only if it was open before, using the remembered
            // customVisible flag.
            setCustomOpen(customVisible);
            expandButton.setVisibility(View.VISIBLE);
            periodSelector.setVisibility(View.VISIBLE);
            startSnoozeButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateCounts(final CallLogViewModel viewModel) {
        updateBlockedCount(viewModel, Calendar.DAY_OF_YEAR,-1, R.id.blocked_24h_count);
        updateBlockedCount(viewModel, Calendar.DAY_OF_YEAR,-7, R.id.blocked_7d_count);
        updateBlockedCount(viewModel, Calendar.MONTH,-1, R.id.blocked_month_count);
        updateBlockedCount(viewModel, -1, 0, R.id.blocked_overall_count);
    }

    private Spanned formatExpiry(@NonNull final Date expiry) {
        // An expiry later today shows only the time ("hh:mm a"); any other day also shows day and
        // month ("d MMM hh:mm a").
        String txt = DateUtils.isToday(expiry.getTime())
                ? getString(R.string.snooze_expires_at, DateFormatter.formatDate(
                        "hh:mm a", expiry))
                : getString(R.string.snooze_expires_on, DateFormatter.formatDate(
                        "d MMM hh:mm a", expiry));
        return Html.fromHtml(txt);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        } else {
            if (container != null) container.removeView(rootView);
        }

        expandButton = rootView.findViewById(R.id.open_custom);
        customLayout = rootView.findViewById(R.id.snooze_custom_layout);
        periodSelector = rootView.findViewById(R.id.period_selector);
        minusHoursButton = customLayout.findViewById(R.id.snooze_minus_hours);
        plusHoursButton = customLayout.findViewById(R.id.snooze_plus_hours);
        snoozeHoursText = customLayout.findViewById(R.id.snooze_hours);
        startSnoozeButton = rootView.findViewById(R.id.start_snooze);
        expiresText = rootView.findViewById(R.id.snooze_expires);
        cancelSnoozeButton = rootView.findViewById(R.id.cancel_snooze);

        // The panel toggles based on its current visibility: GONE opens it, anything else closes
        // it.
        expandButton.setOnClickListener(view -> setCustomOpen(customLayout.getVisibility() == View.GONE));

        periodSelector.setOnCheckedChangeListener((radioGroup, id) -> {
            // Each preset maps to its hour count; the 1-day option is 24 hours.
            switch (id) {
                case R.id.snooze_1h:
                    setSnoozeHours(1);
                    break;
                case R.id.snooze_2h:
                    setSnoozeHours(2);
                    break;
                case R.id.snooze_4h:
                    setSnoozeHours(4);
                    break;
                case R.id.snooze_8h:
                    setSnoozeHours(8);
                    break;
                case R.id.snooze_1d:
                    setSnoozeHours(24);
                    break;
            }
        });
        ((RadioButton) rootView.findViewById(R.id.snooze_4h)).setChecked(true);

        minusHoursButton.setOnClickListener(view -> {
            // clearCheck fires the listener with no matching id, so hours are unchanged. Then the
            // value steps by one, for example 4 becomes 3. The limits 1 and 24 hold only because
            // setSnoozeHours disables the buttons at those values.
            periodSelector.clearCheck();
            setSnoozeHours(--snoozeHours);
        });

        plusHoursButton.setOnClickListener(view -> {
            periodSelector.clearCheck();
            setSnoozeHours(++snoozeHours);
        });

        startSnoozeButton.setOnClickListener(view -> {
            // Hours become seconds; for example 4 hours gives 4 * 3600 = 14400.
            startSnooze(snoozeHours * SECONDS_PER_HOUR);
            AnalyticsHelper.getInstance().logEvent("dashboard_snooze_start", null);
        });

        cancelSnoozeButton.setOnClickListener(view -> {
            startSnooze(0);
        });

        // The snooze end drives the whole snooze area; null means no snooze is active.
        CallManager.getInstance().getSnoozeEnd().observe(getViewLifecycleOwner(), date -> showSnoozeExpiry(date));

        CallLogViewModel viewModel = ViewModelProviders.of(this).get(CallLogViewModel.class);
        // Any change to the call log recounts all four ranges; the delivered list itself is not
        // used.
        viewModel.getAllLiveData().observe(getViewLifecycleOwner(), callLogs -> updateCounts(viewModel));

        rootView.findViewById(R.id.fab_add_last_number).setOnClickListener( v -> {
            showBlacklistPrompt();
            AnalyticsHelper.getInstance().logEvent("dashboard_blocklastcaller", null);
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        onAction();
    }

    @Override
    public void onAction() {
    }
}
