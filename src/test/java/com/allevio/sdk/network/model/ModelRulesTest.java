/*
 * Pins two rules the feedback sync rests on: when a parsed server reply counts as success, and
 * that an HTTP request sends nothing without an active network.
 */
package com.allevio.sdk.network.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.allevio.sdk.http.HttpRequest;
import com.allevio.task.AppStatics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the feedback sync rests on: what counts as success, and no network. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void baseResponseSucceedsOnlyOnStatus200WithoutErrorMessage() {
        // Success needs status 200 and no errorMessage, so a 200 carrying an error, another status
        // or no status all fail; text that isn't JSON parses to null.
        assertTrue(BaseResponse.fromJson("{\"statusCode\":200,\"statusMessage\":\"OK\"}").isSuccess());
        assertFalse(BaseResponse.fromJson("{\"statusCode\":200,\"errorMessage\":\"Missing field\"}").isSuccess());
        assertFalse(BaseResponse.fromJson("{\"statusCode\":400}").isSuccess());
        assertFalse(BaseResponse.fromJson("{}").isSuccess());
        assertNull(BaseResponse.fromJson("not json"));
    }

    @Test
    public void httpRequestWithoutNetworkSendsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network info, the connectivity check reports offline and send returns
        // null instead of a response.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        HttpRequest request = new HttpRequest(context, "http://localhost/v1/user/feedback", "Post");
        request.setBody("{}");
        assertFalse(HttpRequest.isNetworkAvailable(context));
        assertNull(request.send());
    }
}
