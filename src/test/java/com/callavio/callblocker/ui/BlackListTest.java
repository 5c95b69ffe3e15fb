/*
 * Walks the Blocked tab of MainActivity through ReportNumberActivity: reporting a typed number and
 * one picked from the call log, removing a row after confirmation, ignoring a tap on a stale row,
 * and refreshing from the server. After each change the test checks the rows on screen. It also
 * polls onBackend with waitFor until the server's report list matches.
 */
package com.callavio.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.callavio.callblocker.adapter.BlackListAdapter;
import com.callavio.callblocker.api.request.BlockReportRequest;
import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.ui.activity.ReportNumberActivity;
import com.callverify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The Blocked tab. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest extends UiTestBase {

    /**
     * Synchronous Retrofit call for the signed-in user's reports; body() is null on a non-2xx
     * reply.
     */
    private List<BlacklistItem> onBackend() throws Exception {
        return api().getBlacklistReports(userId).execute().body();
    }

    @Test
    public void reportNewAndFromLogThenRemoveAndRefresh() throws Exception {
        MainActivity activity = launch();
        BlackListFragment tab = (BlackListFragment) tab(activity, 2);
        RecyclerView list = tab.getView().findViewById(R.id.black_list);

        click(tab.getView(), R.id.fab_add_number);
        click(shown(tab.getChildFragmentManager(), IconDialog.class).getView(), R.id.action_add_new);
        complete(activity, started(activity, ReportNumberActivity.class), ReportNumberActivity.class,
                new int[]{R.id.input_number, R.id.input_name, R.id.input_reason, R.id.input_notes},
                "+12025550166", "Spam Co", "Robocall", "every day");
        View spam = row(list, 1, 0);
        assertEquals("+12025550166", text(spam, R.id.number));
        assertEquals("Robocall", text(spam, R.id.reason));
        // call wraps onBackend's checked exception so it fits inside the waitFor lambda.
        waitFor(() -> call(this::onBackend).size() == 1);
        assertEquals("every day", call(this::onBackend).get(0).getNotes());

        // The only call-log entry, so the picker below shows exactly one row.
        addCall("+12025550177", "Dan", 1000, 1);
        click(tab.getView(), R.id.fab_add_number);
        click(shown(tab.getChildFragmentManager(), IconDialog.class).getView(), R.id.action_add_from_log);
        NumberListDialogFragment picker = shown(tab.getChildFragmentManager(), NumberListDialogFragment.class);
        row(picker.getView().findViewById(R.id.dialog_list), 1, 0).performClick();
        Intent request = started(activity, ReportNumberActivity.class);
        assertEquals("+12025550177", request.getStringExtra("number"));
        assertEquals("Dan", request.getStringExtra("name"));
        complete(activity, request, ReportNumberActivity.class, new int[]{R.id.input_reason}, "Scam");
        // The report just added is row 0, so the list shows the newest first; row 1 is now the
        // first report, +12025550166.
        assertEquals("Scam", text(row(list, 2, 0), R.id.reason));
        waitFor(() -> call(this::onBackend).size() == 2);

        // Removes the older report; only the Scam one for +12025550177 should stay.
        row(list, 2, 1).findViewById(R.id.remove_button).performClick();
        click(shown(tab.getChildFragmentManager(), MessageDialog.class).getView(), R.id.dialog_button_positive);
        assertEquals("+12025550177", text(row(list, 1, 0), R.id.number));
        waitFor(() -> call(this::onBackend).size() == 1);

        // A tap on a row while the list is rebuilt, before it is laid out again, is dropped.
        View stale = row(list, 1, 0).findViewById(R.id.remove_button);
        ((BlackListAdapter) list.getAdapter()).setItems(Collections.emptyList());
        stale.performClick();
        waitFor(() -> true);
        // The stale click must not have added a confirmation dialog.
        assertTrue(tab.getChildFragmentManager().getFragments().isEmpty());

        // Reported straight to the server, not through the screen, so only the refresh can bring
        // it into the list.
        api().reportBlacklist(new BlockReportRequest("+12025550188", "Telemarketer", null)).execute();
        refresh(tab.getView());
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The test does not fix the order of the two rows after a refresh, so the new number is
        // looked for in either position.
        View added = row(list, 2, text(row(list, 2, 0), R.id.number).equals("+12025550188") ? 0 : 1);
        assertEquals("Telemarketer", text(added, R.id.reason));
    }
}
