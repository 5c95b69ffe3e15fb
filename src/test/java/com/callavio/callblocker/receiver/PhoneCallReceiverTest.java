/*
 * Sends PHONE_STATE_CHANGED broadcasts to the app and checks what follows. It covers silencing an
 * unknown caller while its verdict is awaited, acting on the backend's verdict, deciding private,
 * emergency and invalid numbers on the device, and stopping when nothing is bought. CallTestBase
 * provides signUp, pay, api, call, callLog, whitelist and answers, a count the tests wait on,
 * which a CallManager listener increments. The tests also read the backend's collected log lines
 * to check that the remote log masks numbers and only starts once a user id is stored.
 */
package com.callavio.callblocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.callavio.callblocker.api.request.BlockReportRequest;
import com.callavio.callblocker.api.request.ContactRequest;
import com.callavio.callblocker.database.CallLog;
import com.callavio.callblocker.database.ItemsRepositoryProvider;
import com.callavio.callblocker.database.WhitelistContact;
import com.callavio.callblocker.service.CallManager;
import com.callavio.callblocker.service.CallTestBase;
import com.callavio.callblocker.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Date;
import java.util.List;

/** Incoming calls and the remote log: PHONE_STATE broadcasts to the manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest extends CallTestBase {

    @Test
    public void unknownCallerIsSilencedVerifiedAndLoggedOnce() throws Exception {
        String userId = signUp();
        pay();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Policy access and an ALL filter start the phone unsilenced, so the switch to PRIORITY
        // can be seen.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0));
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        // While the verdict is awaited, the caller is silenced by the PRIORITY filter and a silent
        // ringer.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "(202) 555-0123");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // The first listener call means the backend's verdict has arrived.
        waitFor(() -> answers == 1);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null); // the call ends here

        // Going off-hook restores the filter and ringer; the one log row has the number as
        // +12025550123 and status 3.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        List<CallLog> log = callLog(1);
        assertEquals("+12025550123", log.get(0).getNumber());
        assertEquals(3, log.get(0).getStatus()); // verification required
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The pause would let a second row from IDLE show up; the count must stay 1.
        Thread.sleep(300);
        assertEquals(1, callLog(1).size()); // one row per call

        // The remote log reaches the backend under the user id, numbers masked.
        waitFor(() -> backend.getLogs().stream().anyMatch(l -> l.startsWith(userId + ": ")
                && l.contains("onIncomingCallEvent: phoneNumber: (202)*****0123")));
        // The unmasked digits appear in no backend log line.
        assertFalse(backend.getLogs().stream().anyMatch(l -> l.contains("555-0123")));
    }

    @Test
    public void backendVerdictIsActedOn() throws Exception {
        signUp();
        pay();
        // On the backend, 0124 is white-listed as Ann and 0125 reported as spam.
        api().addWhitelist(new ContactRequest("2025550124", "Ann")).execute();
        api().reportBlacklist(new BlockReportRequest("2025550125", "spam", null)).execute();

        // Passed: status 0, the number added to the contact filter, and a local whitelist row with
        // the backend's name.
        call("202-555-0124", true); // passed: let through, white-listed and saved
        assertEquals(0, callLog(1).get(0).getStatus());
        assertTrue(CallManager.getInstance().getContactFilter().isWhitelisted("+12025550124"));
        WhitelistContact saved = whitelist(1).get(0);
        assertEquals("+12025550124", saved.getNumber());
        assertEquals("Ann", saved.getName());

        // Failed: the call is blocked and logged with status 2.
        call("202-555-0125", true); // failed: blocked
        CallLog row = callLog(2).get(0);
        assertEquals("+12025550125", row.getNumber());
        assertEquals(2, row.getStatus());
    }

    @Test
    public void aPassedVerdictRingsOnlyWhileTheCallLasts() throws Exception {
        // A phone with a ringtone, which CallManager takes when the app starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        set(CallManager.class, "INSTANCE", null);
        CallManager.init(app);
        CallManager.getInstance().setListener(code -> answers++);
        signUp();
        pay();
        api().addWhitelist(new ContactRequest("2025550130", null)).execute();
        api().addWhitelist(new ContactRequest("2025550131", null)).execute();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // The caller hangs up before the backend's answer arrives.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "2025550130"));
        // IDLE arrives before the verdict for 0130 does.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        waitFor(() -> answers == 1);

        // A verdict after the call has ended does not vibrate; it still white-lists the number,
        // and the row is logged with status 2.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals("+12025550130", whitelist(1).get(0).getNumber()); // the verdict is still kept
        assertEquals(2, callLog(1).get(0).getStatus()); // logged as blocked when it ended

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550131");
        waitFor(() -> answers == 2);
        // A verdict while ringing vibrates until IDLE, and the row gets status 0.
        assertTrue(shadowOf(vibrator).isVibrating());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, callLog(2).get(0).getStatus());
    }

    @Test
    public void numberKindsAreDecidedOnTheDevice() throws Exception {
        signUp();
        pay();
        ItemsRepositoryProvider.getWhitelistRepository().insertOrReplaceContacts(
                new WhitelistContact("+12025550126", null, new Date(), 0));
        // The contact filter updates asynchronously, so the test waits until it reports the
        // number.
        waitFor(() -> CallManager.getInstance().getContactFilter().isWhitelisted("2025550126"));

        // A null number is private and gets status 2 while private numbers are off; once they are
        // enabled, an empty number is logged with status 4.
        call(null, false);
        assertRow(callLog(1), "Private number", 2);
        AppPreferences.getInstance().setPrivateNumbersEnabled(true);
        call("", false);
        assertRow(callLog(2), "Private number", 4);
        // 911 and a one-digit number are decided locally as emergency and invalid, both status 1,
        // as is the local whitelist match for 0126.
        call("911", false);
        assertRow(callLog(3), "Emergency number", 1);
        call("1", false);
        assertRow(callLog(4), "Invalid number", 1);
        call("(202) 555-0126", true);
        assertRow(callLog(5), "+12025550126", 1);
    }

    @Test
    public void unpaidRunStopsAtThePurchaseCheck() throws Exception {
        // No pay(), so the user has no purchase.
        String userId = signUp();
        api().addWhitelist(new ContactRequest("2025550127", null)).execute();

        call("2025550127", false);
        // The end of the call is still logged remotely; by then a NotifyCall would have been sent.
        waitFor(() -> backend.getLogs().stream().anyMatch(l -> l.startsWith(userId + ": ")
                && l.contains("state=IDLE")));
        // After the IDLE line appears, a short wait lets any late writes land before checking that
        // nothing was logged, saved or answered.
        Thread.sleep(500);
        assertTrue(callLog(0).isEmpty());
        assertTrue(whitelist(0).isEmpty());
        assertEquals(0, answers);
        assertFalse(backend.getLogs().stream().anyMatch(l -> l.startsWith(userId + ": ")
                && l.contains("CallManager: onIncomingCallEvent")));
    }

    @Test
    public void remoteLogStartsOnceAUserIdIsStored() throws Exception {
        // The receiver logs the extras of a call's later broadcasts, the number masked.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550128");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550128");
        Thread.sleep(300);
        // The masked form keeps the first five and last four digits: 2025550128 becomes
        // 20255*0128.
        assertFalse(backend.getLogs().stream().anyMatch(l -> l.contains("20255*0128")));
        String userId = signUp();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550129");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550129");
        waitFor(() -> backend.getLogs().stream().anyMatch(l -> l.startsWith(userId + ": ")
                && l.contains("D/PhoneCallReceiver: onReceive: ") && l.contains("incoming_number=20255*0129")));
    }

    /**
     * Private, emergency and invalid rows carry no name.
     */
    private static void assertRow(List<CallLog> log, String number, int status) {
        assertEquals(number, log.get(0).getNumber());
        assertEquals(status, log.get(0).getStatus());
        assertNull(log.get(0).getName());
    }
}
