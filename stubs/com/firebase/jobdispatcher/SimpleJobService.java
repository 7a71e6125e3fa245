// Stand-in for Firebase JobDispatcher's SimpleJobService: a platform JobService that runs
// onRunJob on a background thread.
package com.firebase.jobdispatcher;

import android.app.job.JobService;

public abstract class SimpleJobService extends JobService {
    static final String EXTRA_TAG = "firebase_job_tag";

    /** Returns 0 on success; any other result asks for the job to be rescheduled. */
    public abstract int onRunJob(JobParameters job);

    @Override
    public boolean onStartJob(final android.app.job.JobParameters params) {
        final JobParameters job = new JobParameters(params.getExtras().getString(EXTRA_TAG));
        new Thread(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, onRunJob(job) != 0);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        return true;
    }
}
