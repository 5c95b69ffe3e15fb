package com.callavio.callblocker.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job SnoozeManager schedules for the end of a snooze: it ends the snooze, which posts the
 * notification, and is then done.
 */
public class SnoozeService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Null and 0 end the snooze. Like every onStartJob, this runs on the main thread.
        CallManager.getInstance().snooze(null, 0);
        // The work is done here, so the job finishes at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
