/*
 * Checks that VerifyNotificationService, when the dialer's incoming-call notification is removed,
 * ends a call that CallStateManager knows only from onNumberChanged. A call that came in through a
 * ringing broadcast is left alone by the removal and ended once by the idle broadcast. answers
 * from CallTestBase counts backend answers, so each call is waited for before the removal.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification listener; on P and later the removal of the dialer's incoming-call notification. */
@RunWith(RobolectricTestRunner.class)
public class VerifyNotificationServiceTest extends CallTestBase {

    @Test
    public void removedIncomingCallNotificationEndsTheCall() throws Exception {
        signUp();
        pay();
        CallManager.getInstance().setEnabled(app, true);
        VerifyNotificationService service = Robolectric.buildService(VerifyNotificationService.class).create().get();
        // The notification as the dialer package posts it: the caller in display format as title
        // and "Incoming call" as text.
        Notification notification = new Notification.Builder(app, "calls")
                .setContentTitle("(202) 555-0170").setContentText("Incoming call").build();
        StatusBarNotification removed = new StatusBarNotification("com.google.android.dialer",
                "com.google.android.dialer", 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);

        // A call known by its number alone is ended by the removal.
        CallStateManager.getInstance().onNumberChanged("+12025550170");
        // The counter starts at 0 for each test, so 1 is this call's answer.
        waitFor(() -> answers == 1);
        assertTrue(CallStateManager.getInstance().isCallActive());
        service.onNotificationRemoved(removed);
        assertFalse(CallStateManager.getInstance().isCallActive());
        // Ending by removal logs the call with status 3.
        assertEquals(3, callLog(1).get(0).getStatus());

        // A call the receiver saw ringing is ended by the receiver, once.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "(202) 555-0170");
        waitFor(() -> answers == 2);
        service.onNotificationRemoved(removed);
        // Still active: the removal is ignored for a call the receiver saw ringing.
        assertTrue(CallStateManager.getInstance().isCallActive());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(CallStateManager.getInstance().isCallActive());
        // Waits for the second row, then sleeps so a duplicate from the removal or the idle
        // broadcast would appear before the size check.
        callLog(2);
        Thread.sleep(300);
        assertEquals(2, callLog(2).size());
    }
}
