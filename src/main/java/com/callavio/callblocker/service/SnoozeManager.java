/*
 * Manages a timed snooze. snooze with a delay schedules a JobScheduler job for SnoozeService,
 * records the end time in memory and preferences, and publishes it through LiveData. The
 * constructor restores a stored end time, rescheduling the remaining whole seconds or clearing it
 * when a second or less is left. isSnoozed clears the snooze lazily once its end time has passed.
 * Ending through the null-context path also posts a notification that opens MainActivity.
 */
package com.callavio.callblocker.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.callverify.R;
import com.callavio.callblocker.ui.activity.MainActivity;
import com.callavio.callblocker.util.AppPreferences;

import java.util.Calendar;
import java.util.Date;

class SnoozeManager {

    private static final String TAG = SnoozeManager.class.getSimpleName();
    private static final String CHANNEL_ID = "snooze_01";
    private static final String CHANNEL_NAME = "Call Verify Notifications";
    private static final int NOTIFICATION_ID = 1;
    private static final int JOB_ID = 101;

    private Context appContext;
    private NotificationManager notificationManager;
    private ComponentName componentName;
    private MutableLiveData<Date> snoozeLiveData;
    /**
     * Cached copy of the end time; isSnoozed compares against it, and 0 means no snooze.
     */
    private long snoozeEndMillis;
    private boolean snoozed;

    SnoozeManager(Context context) {
        appContext = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        componentName = new ComponentName(context, SnoozeService.class);
        snoozeLiveData = new MutableLiveData<>();
        long snoozeEnd = AppPreferences.getInstance().getSnoozeExpiration();
        // A stored expiration of 0 means no snooze was recorded.
        snoozed = snoozeEnd != 0;

        if (snoozed) {
            long currentTime = Calendar.getInstance().getTime().getTime();
            // Needs more than 1 s remaining; e.g. an end 90,500 ms ahead reschedules for 90 s,
            // since the division truncates, while anything shorter clears it through the null path
            // and posts the notification.
            if (currentTime + 1000 < snoozeEnd) {
                snooze(context, (int)((snoozeEnd - currentTime) / 1000));
            } else {
                snooze(null, 0);
            }
        }
    }

    private void showSnoozeNotification(@NonNull Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("start_tab_index", 0);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its extras.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentText(context.getString(R.string.snooze_notification))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentIntent(activityPendingIntent)
                .setAutoCancel(true);

        // The title is set only below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void setSnoozeEnd(@Nullable Date snoozeEnd) {
        snoozeEndMillis = snoozeEnd != null ? snoozeEnd.getTime() : 0;
        // LiveData.setValue must run on the main thread, so every path that reaches here has to
        // run there.
        snoozeLiveData.setValue(snoozeEnd);
        snoozed = snoozeEnd != null;

        AppPreferences appPreferences = AppPreferences.getInstance();
        if (snoozeEnd != null) {
            appPreferences.setSnoozeExpiration(snoozeEnd.getTime());
        } else {
            appPreferences.remove("snooze_exp");
        }
    }

    synchronized LiveData<Date> observeSnoozeEnd() {
        return snoozeLiveData;
    }

    synchronized boolean isSnoozed() {
        // Expiry is checked only when this is called; the null path clears state and posts the
        // notification.
        if (snoozed) {
            long currentTime = Calendar.getInstance().getTime().getTime();
            if (currentTime > snoozeEndMillis) {
                snooze(null, 0);
            }
        }

        return snoozed;
    }

    synchronized void snooze(@Nullable Context context, int delay) {
        // A null context ends an active snooze without cancelling any scheduled job, and does
        // nothing when not snoozed.
        if (context == null) {
            if (snoozed) {
                setSnoozeEnd(null);
                showSnoozeNotification(appContext);
                Log.d(TAG, "Snooze disabled");
            }
        } else {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                String status;
                // E.g. delay 300 gives a latency of 300,000 ms, a deadline of 301,000 ms and an
                // end 300 s from now; reusing JOB_ID replaces any earlier job.
                if (delay > 0) {
                    JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                            .setMinimumLatency(delay * 1000)
                            .setOverrideDeadline((delay + 1) * 1000)
                            .build();
                    scheduler.schedule(jobInfo);

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, delay);
                    setSnoozeEnd(calendar.getTime());

                    status = "Snooze enabled for " + delay + " sec";
                } else {
                    // Zero or negative delays cancel the job and clear the snooze without posting
                    // a notification.
                    scheduler.cancel(JOB_ID);
                    setSnoozeEnd(null);
                    status = "Snooze canceled";
                }

                Log.d(TAG, status);
            } else {
                Toast.makeText(context, R.string.snooze_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
