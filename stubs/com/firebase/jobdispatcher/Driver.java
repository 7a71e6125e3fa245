// Stand-in for Firebase JobDispatcher's Driver: the backend that schedules jobs.
package com.firebase.jobdispatcher;

public interface Driver {
    /** Returns android.app.job.JobScheduler.RESULT_SUCCESS or RESULT_FAILURE. */
    int schedule(Job job);
}
