/*
 * Checks the Dashboard tab's blocked-call counters and the block-last-caller buttons on the
 * Dashboard and Blocked tabs. Calls go into the local log with chosen ages and statuses, and the
 * tests wait for the screen to reflect them. The second test follows the offer dialog into
 * ReportNumberActivity and waits for the report on the server before checking the Blocked tab.
 */
package com.callavio.callblocker.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.ui.activity.ReportNumberActivity;
import com.callverify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 14 and 16: the Dashboard's blocked counts, and block last caller from Dashboard and Blocked. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends UiTestBase {

    /**
     * Passed as ageMillis, so 3 * DAY is a call three days old; 1000L makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void dashboardCountsBlockedCallsPerPeriod() throws Exception {
        MainActivity activity = launch();
        View dashboard = tab(activity, 0).getView();
        // The expected counts follow from the ages of the status 2 and 3 calls. Only the 1000 ms
        // one falls within 24 hours. The 3-day one joins it for 7 days (2), the 20-day one for the
        // month (3), and the 60-day one only for the overall 4, so the status 1 and 4 calls must
        // not be counted.
        addCall("+12025550401", null, 1000, 2);
        addCall("+12025550402", null, 3 * DAY, 3);
        addCall("+12025550403", null, 20 * DAY, 2);
        addCall("+12025550404", null, 60 * DAY, 3);
        addCall("+12025550405", null, 1000, 1);
        addCall("+12025550406", null, 1000, 4);
        waitFor(() -> text(dashboard, R.id.blocked_overall_count).equals("4"));
        waitFor(() -> text(dashboard, R.id.blocked_24h_count).equals("1")
                && text(dashboard, R.id.blocked_7d_count).equals("2")
                && text(dashboard, R.id.blocked_month_count).equals("3"));
    }

    @Test
    public void blockLastCallerOffersTheNewestCallOrSaysTheLogIsEmpty() throws Exception {
        MainActivity activity = launch();
        View dashboard = tab(activity, 0).getView();
        // With an empty call log the button shows a MessageDialog with the empty message instead
        // of an offer.
        click(dashboard, R.id.fab_add_last_number);
        MessageDialog empty = shown(activity.getSupportFragmentManager(), MessageDialog.class);
        assertEquals(activity.getString(R.string.del_black_list_empty_message), text(empty.getView(), R.id.dialog_message));
        click(empty.getView(), R.id.dialog_button_positive);

        // Eve's call is the newer one (1000 ms against 60000 ms old), so she is the caller
        // offered.
        addCall("+12025550301", "Old", 60000, 1);
        addCall("+12025550302", "Eve", 1000, 1);
        click(dashboard, R.id.fab_add_last_number);
        ActionDialogFragment offer = shown(activity.getSupportFragmentManager(), ActionDialogFragment.class);
        assertEquals("Eve", text(offer.getView(), R.id.dialog_name_or_number));
        click(offer.getView(), R.id.dialog_button_positive);
        Intent request = started(activity, ReportNumberActivity.class);
        assertEquals("+12025550302", request.getStringExtra("number"));
        complete(activity, request, ReportNumberActivity.class, new int[]{R.id.input_reason}, "Harassment");
        // Polled until the server holds exactly one report and it carries the reason typed on the
        // report screen.
        waitFor(() -> {
            List<BlacklistItem> reports = call(() -> api().getBlacklistReports(userId).execute().body());
            return reports.size() == 1 && reports.get(0).getReason().equals("Harassment");
        });

        BlackListFragment blocked = (BlackListFragment) tab(activity, 2);
        // The new report is the Blocked tab's only row.
        assertEquals("+12025550302", text(row(blocked.getView().findViewById(R.id.black_list), 1, 0), R.id.number));
        // The same button on the Blocked tab still offers the newest caller, Eve, though her
        // number is now reported.
        click(blocked.getView(), R.id.fab_add_last_number);
        offer = shown(activity.getSupportFragmentManager(), ActionDialogFragment.class);
        assertEquals("Eve", text(offer.getView(), R.id.dialog_name_or_number));
    }
}
