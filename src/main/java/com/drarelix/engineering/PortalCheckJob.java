package com.drarelix.engineering;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The periodic JobScheduler job (scheduled by NotifyHelper.schedule): one poll cycle a run. */
public class PortalCheckJob extends JobService {

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            NotifyHelper.fetchAndNotify(getApplicationContext());
            jobFinished(params, false);
        }, "portal-check").start();
        return true;   // finished on the worker thread
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;   // reschedule an interrupted run
    }
}
