// Stand-in for Firebase JobDispatcher: builds jobs and passes them to its Driver.
package com.firebase.jobdispatcher;

import android.app.job.JobScheduler;

public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        if (driver.schedule(job) == JobScheduler.RESULT_FAILURE)
            throw new RuntimeException("Scheduling failed for job " + job.tag);
    }
}
