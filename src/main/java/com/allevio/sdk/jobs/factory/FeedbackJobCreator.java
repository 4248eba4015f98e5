package com.allevio.sdk.jobs.factory;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.allevio.sdk.jobs.FeedbackSyncJob;

/**
 * FeedbackJobCreator is used by the JobManager to instantiate a job for a given unique tag.
 **/

public class FeedbackJobCreator implements JobCreator {

    /**
     * Creates and returns the {@link Job}
     *
     * @param tag The unique tag of the {@link Job}
     * @return FeedbackJob
     */
    @Override
    public Job create(String tag) {
        // Returning null for unknown tags lets other creators registered with the JobManager
        // handle them.
        switch (tag) {
            case "FeedbackSyncJob":
                return new FeedbackSyncJob();

            default:
                return null;
        }
    }
}
