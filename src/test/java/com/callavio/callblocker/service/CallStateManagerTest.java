/*
 * Drives CallStateManager with phone-state broadcasts and direct outgoing-call events, checking
 * the call log rows and white list entries it produces. Most calls go through the CallTestBase
 * helpers: signUp and pay come first so CallManager handles the call, then call() sends ringing,
 * waits for the backend answer and sends idle. One test shows that a running verification takes
 * the incoming call away from CallManager.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.TelephonyManager;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** CallStateManager's routing of call events, and outgoing calls. */
@RunWith(RobolectricTestRunner.class)
public class CallStateManagerTest extends CallTestBase {

    @Test
    public void postDialIsStrippedAndAWithheldPreNotificationIsReplaced() throws Exception {
        signUp();
        pay();
        // The post-dial part after the commas is dropped and the rest gets a "+1" prefix, so
        // "2025550150,,123#" is logged as "+12025550150".
        call("2025550150,,123#", true);
        assertEquals("+12025550150", callLog(1).get(0).getNumber());

        // From P on the platform first rings without the number, then again with it: one call,
        // one row, for the number.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        // The ringing without a number comes first, then this call with the number; only one call
        // row may result from the pair.
        call("2025550151", true);
        // Gives a second row from the withheld ringing time to show up, so the size check below
        // proves it was replaced and not added.
        Thread.sleep(300);
        List<CallLog> log = callLog(2);
        assertEquals(2, log.size());
        assertEquals("+12025550151", log.get(0).getNumber());
        // Newest first: row 0 is the second call, and its status is 3.
        assertEquals(3, log.get(0).getStatus());
    }

    @Test
    public void selfTestCallGoesToTheVerifierNotToCallManager() {
        AppPreferences.getInstance().putString(AppPreferences.KEY_TEST_NUMBER, "+12025550100");
        // A captured local must be effectively final, so the callback writes into an array: [0]
        // called, [1] incoming, [2] outgoing.
        boolean[] result = new boolean[3];
        CallStateManager.getInstance().startVerification(app, (incoming, outgoing) -> {
            result[0] = true;
            result[1] = incoming;
            result[2] = outgoing;
        });
        assertTrue(CallStateManager.getInstance().isVerifying());
        // Unpaid: the verifier gets the call all the same, CallManager does not.
        call("(202) 555-0100", false);
        assertTrue(result[0]);
        assertTrue(result[1]);
        assertFalse(result[2]);
        assertFalse(CallStateManager.getInstance().isVerifying());
        // callLog(0) still waits for the first delivery of the live data, which is empty because
        // the verifier took the call.
        assertTrue(callLog(0).isEmpty());
    }

    @Test
    public void outgoingCallWhitelistsAnUnknownNumber() throws Exception {
        String userId = signUp();
        pay();
        ItemsRepositoryProvider.getItemsRepository().insertItemsLocal(
                new BlacklistItem("+12025550161", null, "spam", null, new Date(), 0));
        // The local insert reaches the contact filter asynchronously, so the outgoing calls must
        // wait until it reports the number as blocked.
        waitFor(() -> CallManager.getInstance().getContactFilter().isBlocked("2025550161"));

        // Of these three dialled numbers only the last may be whitelisted: the service code and
        // the blocked number are skipped.
        CallStateManager.getInstance().onOutgoingCall("*67 202 555 0162"); // service code
        CallStateManager.getInstance().onOutgoingCall("202 555 0161"); // blocked
        CallStateManager.getInstance().onOutgoingCall("(202) 555-0160");
        WhitelistContact contact = whitelist(1).get(0);
        assertEquals("+12025550160", contact.getNumber());
        assertEquals(3, contact.getSource());
        // Lets any late, wrongly added row appear before the check that the list still holds one
        // entry.
        Thread.sleep(300);
        assertEquals(1, whitelist(1).size());
        waitFor(() -> CallManager.getInstance().isWhitelisted("+12025550160"));
        assertFalse(CallManager.getInstance().isWhitelisted("+12025550161"));
        assertTrue(CallManager.getInstance().isBlacklisted("+12025550161"));
        assertFalse(CallManager.getInstance().isBlacklisted("+12025550160"));
        // The remote white list for this user must end up holding only the new number, so the
        // entry reaches the backend as well; the checked exception from execute is wrapped because
        // the lambda can't throw it.
        waitFor(() -> {
            try {
                List<WhitelistContact> remote = api().getWhitelist(userId).execute().body();
                return remote.size() == 1 && remote.get(0).getNumber().equals("+12025550160");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
