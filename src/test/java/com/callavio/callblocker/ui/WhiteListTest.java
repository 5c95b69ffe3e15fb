/*
 * Exercises the Verified tab of MainActivity: adding a contact typed into AddNewContactActivity
 * and one picked from the call log, and removing one after confirmation. It also checks that taps
 * on a row whose list was just replaced do nothing, and that blocking a contact removes it from
 * the server's white list and opens ReportNumberActivity. The second test checks that
 * pull-to-refresh puts the server's list in place of the local one, and shows a toast when the
 * server's list is empty.
 */
package com.callavio.callblocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.callavio.callblocker.adapter.WhiteListAdapter;
import com.callavio.callblocker.api.request.ContactRequest;
import com.callavio.callblocker.api.request.PhoneNumberRequest;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.ui.activity.AddNewContactActivity;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.ui.activity.ReportNumberActivity;
import com.callverify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The Verified tab. */
@RunWith(RobolectricTestRunner.class)
public class WhiteListTest extends UiTestBase {

    private List<WhitelistContact> onBackend() throws Exception {
        return api().getWhitelist(userId).execute().body();
    }

    @Test
    public void addNewAndFromLogThenRemoveAndMoveToBlackList() throws Exception {
        MainActivity activity = launch();
        WhiteListFragment tab = (WhiteListFragment) tab(activity, 1);
        RecyclerView list = tab.getView().findViewById(R.id.white_list);
        // AddNewContactActivity's number and name fields, filled in this order from the values
        // passed to complete.
        int[] fields = {R.id.input_number, R.id.input_name};

        click(tab.getView(), R.id.fab_add_number);
        click(shown(tab.getChildFragmentManager(), IconDialog.class).getView(), R.id.action_add_new);
        complete(activity, started(activity, AddNewContactActivity.class), AddNewContactActivity.class,
                fields, "+12025550111", "Alice");
        View alice = row(list, 1, 0);
        assertEquals("+12025550111", text(alice, R.id.number));
        assertEquals("Alice", text(alice, R.id.name));
        waitFor(() -> call(this::onBackend).size() == 1);

        // Two calls give the picker two rows; Carol's is the newer (1000 ms against 60000 ms old)
        // and is row 0.
        addCall("+12025550122", "Bob", 60000, 1);
        addCall("+12025550133", "Carol", 1000, 2);
        click(tab.getView(), R.id.fab_add_number);
        click(shown(tab.getChildFragmentManager(), IconDialog.class).getView(), R.id.action_add_from_log);
        NumberListDialogFragment picker = shown(tab.getChildFragmentManager(), NumberListDialogFragment.class);
        row(picker.getView().findViewById(R.id.dialog_list), 2, 0).performClick();
        Intent request = started(activity, AddNewContactActivity.class);
        assertEquals("+12025550133", request.getStringExtra("number"));
        assertEquals("Carol", request.getStringExtra("name"));
        // No fields are typed: the screen is saved with the number and name it got from the
        // intent.
        complete(activity, request, AddNewContactActivity.class, new int[0]);
        // Carol, added last, is row 0 and Alice row 1, which the next step removes.
        assertEquals("Carol", text(row(list, 2, 0), R.id.name));
        waitFor(() -> call(this::onBackend).size() == 2);

        row(list, 2, 1).findViewById(R.id.remove_button).performClick();
        click(shown(tab.getChildFragmentManager(), MessageDialog.class).getView(), R.id.dialog_button_positive);
        assertEquals("Carol", text(row(list, 1, 0), R.id.name));
        waitFor(() -> call(this::onBackend).size() == 1);

        // Taps on a row while the list is rebuilt, before it is laid out again, are dropped.
        View stale = row(list, 1, 0);
        ((WhiteListAdapter) list.getAdapter()).setItems(Collections.singletonList(
                new WhitelistContact("+12025550133", "Carol", new Date(), 0)));
        stale.findViewById(R.id.remove_button).performClick();
        // Neither the remove nor the block tap on the old view may open a dialog.
        stale.findViewById(R.id.block_button).performClick();
        waitFor(() -> true);
        assertTrue(tab.getChildFragmentManager().getFragments().isEmpty());

        // The row laid out after the change does respond: block asks for confirmation in an
        // ActionDialogFragment.
        row(list, 1, 0).findViewById(R.id.block_button).performClick();
        click(shown(tab.getChildFragmentManager(), ActionDialogFragment.class).getView(), R.id.dialog_button_positive);
        // Waits for the list to empty and then for the number to leave the server's list before
        // the report screen's intent is checked.
        row(list, 0, 0);
        waitFor(() -> call(this::onBackend).isEmpty());
        // request now holds the ReportNumberActivity intent that the block step started.
        request = started(activity, ReportNumberActivity.class);
        assertEquals("+12025550133", request.getStringExtra("number"));
        assertEquals("Carol", request.getStringExtra("name"));
    }

    @Test
    public void pullToRefreshStoresTheBackendsListOrSaysItIsEmpty() throws Exception {
        MainActivity activity = launch();
        WhiteListFragment tab = (WhiteListFragment) tab(activity, 1);
        RecyclerView list = tab.getView().findViewById(R.id.white_list);
        // A contact that exists only in the local store.
        ItemsRepositoryProvider.getWhitelistRepository().insertOrReplaceContacts(
                new WhitelistContact("+12025550144", "Local", new Date(), 0));
        // Waits for the local contact to show, so the change to Server below can only come from
        // the refresh.
        row(list, 1, 0);
        api().addWhitelist(new ContactRequest("+12025550155", "Server")).execute();

        refresh(tab.getView());
        // One row with the server's name: the local-only contact is gone, not merged with the
        // server's.
        waitFor(() -> text(row(list, 1, 0), R.id.name).equals("Server"));

        // With the server's list emptied, the refresh must clear the screen and tell the user by
        // toast.
        api().deleteWhitelist(new PhoneNumberRequest("+12025550155")).execute();
        refresh(tab.getView());
        row(list, 0, 0);
        waitFor(() -> "Verified list is empty on server".equals(ShadowToast.getTextOfLatestToast()));
    }
}
