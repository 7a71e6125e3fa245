// Stand-in for Firebase JobDispatcher's GooglePlayDriver: hands jobs to the platform JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id comes from the tag, so scheduling the same tag again replaces that job.
        int id = job.tag.hashCode();
        if (!job.replaceCurrent && scheduler.getPendingJob(id) != null) return JobScheduler.RESULT_SUCCESS;
        PersistableBundle extras = new PersistableBundle();
        extras.putString(SimpleJobService.EXTRA_TAG, job.tag);
        JobInfo.Builder info = new JobInfo.Builder(id, new ComponentName(context, job.service))
                .setExtras(extras)
                .setPersisted(job.lifetime == Lifetime.FOREVER);
        if (job.recurring) info.setPeriodic(job.trigger.windowEnd * 1000L);
        else info.setMinimumLatency(job.trigger.windowStart * 1000L).setOverrideDeadline(job.trigger.windowEnd * 1000L);
        return scheduler.schedule(info.build());
    }
}
