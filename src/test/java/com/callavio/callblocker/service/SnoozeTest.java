/*
 * Drives a snooze through MainActivity's buttons and SnoozeManager, checking the job scheduled for
 * SnoozeService and that an unknown caller's call is logged with status 1 while snoozed. Running
 * the job or pressing cancel hides the expiry text; the job also posts notification 1 and clears
 * the stored expiration to 0. The second test shows the SnoozeManager constructor resuming a
 * stored snooze by rescheduling the job for the time left, or ending one that has already expired.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.util.AppPreferences;
import com.callverify.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Snooze from the Dashboard, ended by the SnoozeService job or by cancel. */
@RunWith(RobolectricTestRunner.class)
public class SnoozeTest extends CallTestBase {

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void dashboardSnoozeLetsUnknownCallersThroughUntilTheJobEndsIt() throws Exception {
        signUp();
        pay();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView expires = activity.findViewById(R.id.snooze_expires);
        View cancel = activity.findViewById(R.id.cancel_snooze);

        // Choose the one-day length, then start.
        activity.findViewById(R.id.snooze_1d).performClick();
        activity.findViewById(R.id.start_snooze).performClick();
        assertTrue(expires.getText().toString().startsWith("Snooze ends "));
        assertEquals(View.VISIBLE, cancel.getVisibility());
        JobInfo job = jobs().getPendingJob(101);
        assertEquals(SnoozeService.class.getName(), job.getService().getClassName());
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        assertEquals(24 * 3600 * 1000L, job.getMinLatencyMillis());

        call("2025550180", true);
        assertEquals(1, callLog(1).get(0).getStatus());

        // The job runs as the JobScheduler starts it.
        assertFalse(Robolectric.buildService(SnoozeService.class).create().get().onStartJob(null));
        assertEquals(View.GONE, expires.getVisibility());
        Notification posted = shadowOf(notifications()).getNotification(1);
        assertEquals(app.getString(R.string.snooze_notification),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, AppPreferences.getInstance().getSnoozeExpiration());

        // Start again, then cancel, which must also remove the pending job.
        activity.findViewById(R.id.start_snooze).performClick();
        cancel.performClick();
        assertEquals(View.GONE, expires.getVisibility());
        assertNull(jobs().getPendingJob(101));
    }

    @Test
    public void storedSnoozeIsResumedOrEndedWhenExpired() {
        // 90,900 ms ahead, yet the asserted latency is 90,000 ms: the time left is rescheduled as
        // whole seconds, so the few milliseconds before the manager reads the clock don't change
        // it.
        AppPreferences.getInstance().setSnoozeExpiration(System.currentTimeMillis() + 90_900);
        assertTrue(new SnoozeManager(app).isSnoozed());
        assertEquals(90_000L, jobs().getPendingJob(101).getMinLatencyMillis());
        // Resuming posts no notification; only ending a snooze does.
        assertNull(shadowOf(notifications()).getNotification(1));

        // Already expired by 1 ms, so the constructor ends the snooze at once.
        AppPreferences.getInstance().setSnoozeExpiration(System.currentTimeMillis() - 1);
        SnoozeManager expired = new SnoozeManager(app);
        assertFalse(expired.isSnoozed());
        assertEquals(0, AppPreferences.getInstance().getSnoozeExpiration());
        assertTrue(shadowOf(notifications()).getNotification(1) != null);
    }
}
