package com.allevio.sdk.jobs;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.allevio.sdk.feedback.FeedbackSyncEngine;
import com.allevio.sdk.network.model.FeedbackRequest;

import java.util.concurrent.TimeUnit;

/**
 * This Job lives for any sync requests
 * <p>
 * If the sync fails, it will be automatically rescheduled to the future
 **/

public class FeedbackSyncJob extends Job {

    @Override
    protected Result onRunJob(Params params) {

        final String requestStr = params.getExtras().getString("feedbackRequest", null);
        // A missing payload is rescheduled rather than dropped, so it keeps retrying under the
        // backoff policy.
        if (TextUtils.isEmpty(requestStr)) {
            // Something wrong, nothing to sync
            return Result.RESCHEDULE;
        }

        final FeedbackRequest feedbackRequest = FeedbackRequest.fromJson(requestStr);

        FeedbackSyncEngine syncEngine = new FeedbackSyncEngine(getContext());
        // Runs on the job thread; sync throws if called on the main thread.
        boolean synced = syncEngine.sync(feedbackRequest);

        if (synced) {
            // The job was a success
            return Result.SUCCESS;
        } else {
            // Retry all over again
            return Result.RESCHEDULE;
        }
    }

    /**
     * Schedules a sync job
     */
    public static int schedule(FeedbackRequest request) {

        PersistableBundleCompat extras = new PersistableBundleCompat();
        // The request travels as JSON text because the job extras only hold simple values that
        // survive persistence.
        extras.putString("feedbackRequest", request.toJson().toString());

        // The tag must match the one FeedbackJobCreator switches on.
        return new JobRequest.Builder("FeedbackSyncJob")
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setExecutionWindow(1000L, 10000L)
                .setExtras(extras)
                .setRequiresBatteryNotLow(true)
                .setBackoffCriteria(TimeUnit.MINUTES.toMillis(5), JobRequest.BackoffPolicy.LINEAR)
                .build()
                .schedule();
    }
}
