/*
 * Runs widget refreshes as a scheduled job: schedule enqueues a job under a fixed id, and
 * onStartJob hands the refresh to a shared background thread and reports completion when it ends.
 */
package ru.cynozo.mobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SportWidgetJob extends JobService {
    /**
     * A single thread serves every job, so refreshes run one at a time.
     */
    private static final ExecutorService WORK =
        Executors.newSingleThreadExecutor();

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(
            Context.JOB_SCHEDULER_SERVICE
        );
        // Reusing job id 1728 makes a new schedule replace a still-pending one, and the override
        // deadline lets it run within about a second.
        scheduler.schedule(
            new JobInfo.Builder(
                1728,
                new ComponentName(context, SportWidgetJob.class)
            ).setOverrideDeadline(1_000).build()
        );
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        WORK.execute(() -> {
            try {
                SportTeamWidget.refresh(getApplicationContext());
            } finally {
                jobFinished(params, false);
            }
        });
        // Returning true keeps the job open until jobFinished runs in the finally block, even if
        // the refresh throws.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
