/*
 * Sends one feedback request to the server and reduces the outcome to a boolean, which
 * FeedbackSyncJob turns into success or a reschedule. The request is serialized to JSON, posted
 * through HttpRequest, and the reply is parsed as a BaseResponse whose success flag becomes the
 * result. A null request body, no connected network, or a caught IO or JSON error all yield false.
 */
package com.allevio.sdk.feedback;

import android.content.Context;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.allevio.sdk.http.HttpRequest;
import com.allevio.sdk.network.model.BaseResponse;
import com.allevio.sdk.network.model.FeedbackRequest;
import com.allevio.sdk.util.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class encompasses the tasks for feedback sync with server
 **/

public final class FeedbackSyncEngine {

    private Context context;

    public FeedbackSyncEngine(final Context context) {
        this.context = context;
    }

    /**
     * Synchronizes the feedbacks from the client to the endpoint
     *
     * Send feedbacks to the server
     **/
    public boolean sync(final FeedbackRequest feedbackRequest) {

        // Calling this on the main thread throws the platform's network-on-main-thread exception,
        // so it must run on a worker thread such as the job's.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        Logger.info("FeedbackSyncEngine", "Sync Starts");
        // The feedback.endpoint system property overrides the endpoint; without it the built-in
        // default is used.
        final String url = System.getProperty("feedback.endpoint", "https://api.feedback.example/v1/user/feedback");

        try {

            HttpRequest httpRequest = new HttpRequest(context, url, "Post");
            JSONObject body = feedbackRequest.toJson();
            if (body != null) {
                Logger.info("FeedbackSyncEngine", "Request Body : " + body.toString());
                httpRequest.setBody(body.toString());
                body = httpRequest.send();
                // send() returns null when no network is connected, which counts as a failed sync,
                // so the job reschedules.
                if (body == null) {
                    return false;
                }
                Logger.info("FeedbackSyncEngine", "Response Body : " + body.toString());
                BaseResponse baseResponse = BaseResponse.fromJson(body.toString());
                return baseResponse.isSuccess();
            }
        } catch (IOException | JSONException e) {
            Logger.error("FeedbackSyncEngine", e);
        }
        return false;
    }
}
