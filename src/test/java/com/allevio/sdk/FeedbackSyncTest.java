/*
 * Runs FeedbackSyncJob end to end. Before each test a local FeedbackServer is started with port 0,
 * and its URL is published in the feedback.endpoint system property. A request is then scheduled
 * through the job's own schedule method. The stored JobRequest is executed by android-job's common
 * proxy on the calling thread. The server records each body it receives, so a test can compare
 * what was posted with what was scheduled.
 */
package com.allevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allevio.sdk.jobs.FeedbackSyncJob;
import com.allevio.sdk.network.model.FeedbackRequest;
import com.allevio.sdk.server.FeedbackServer;
import com.allevio.task.AppStatics;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Runs the scheduled FeedbackSyncJob through android-job against the local feedback server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSyncTest {

    private FeedbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedbackServer(0);
        server.start();
        System.setProperty("feedback.endpoint", server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server and clearing the property keep one test's endpoint from reaching the
        // next.
        server.stop();
        System.clearProperty("feedback.endpoint");
        AppStatics.reset();
    }

    /** Schedules the request as the home screen does; returns its id. */
    private static int schedule(String requestJson) {
        return FeedbackSyncJob.schedule(FeedbackRequest.fromJson(requestJson));
    }

    /** Runs the scheduled job request as android-job's platform service would. */
    private static Job.Result run(int id) {
        JobRequest request = JobManager.instance().getJobRequest(id);
        // executeJobRequest runs the stored request synchronously and returns the job's result.
        return new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("FeedbackSyncTest"), id)
                .executeJobRequest(request, null);
    }

    @Test
    public void syncPostsTheScheduledJsonAndSucceedsOnStatus200() throws Exception {
        int id = schedule("{\"rate\":5,\"feedback\":\"Great\",\"appName\":\"com.allevio.tasks\"}");
        // The exact scheduled string is kept so that the received body's string form can be
        // compared with it.
        String sent = JobManager.instance().getJobRequest(id).getExtras().getString("feedbackRequest", null);

        assertEquals(Job.Result.SUCCESS, run(id));
        assertEquals(1, server.getReceived().size());
        assertEquals(sent, server.getReceived().get(0).toString());
    }

    @Test
    public void syncReschedulesWithoutPayloadOrWhenServerAnswersAnErrorOrCannotBeReached() {
        // A request built straight from JobRequest.Builder has no feedbackRequest extra, and the
        // job still returns RESCHEDULE rather than failing.
        int empty = new JobRequest.Builder("FeedbackSyncJob").setExecutionWindow(1000L, 10000L).build().schedule();
        assertEquals(Job.Result.RESCHEDULE, run(empty));
        // A payload the server answers with an error reschedules too, and so does one sent after
        // the server is stopped.
        assertEquals(Job.Result.RESCHEDULE, run(schedule("{\"rate\":0}")));
        server.stop();
        assertEquals(Job.Result.RESCHEDULE, run(schedule("{\"rate\":5}")));
        // None of the three runs leaves a recorded body on the server.
        assertTrue(server.getReceived().isEmpty());
    }
}
