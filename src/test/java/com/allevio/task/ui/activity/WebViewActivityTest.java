/*
 * Starts WebViewActivity with a title and URL in its extras and checks four things: the toolbar
 * title, the URL handed to the WebView, the progress bar hiding once loading completes, and the
 * back arrow finishing the screen.
 */
package com.allevio.task.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allevio.task.AppStatics;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void showsTitleLoadsUrlAndBackArrowCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("bundle_key_title", "Privacy policy")
                .putExtra("bundle_key_webview_url", "https://example.com/privacy");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        TextView title = activity.findViewById(R.id.toolbar_title);
        assertEquals("Privacy policy", title.getText().toString());
        // All-caps is a display setting on the TextView, so getText still returns the mixed-case
        // title.
        assertTrue(title.isAllCaps());
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("https://example.com/privacy", shadowOf(page).getLastLoadedUrl());
        // Progress is fed by hand through the WebChromeClient the activity installed; 100 is full
        // progress, after which the bar must be gone.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        AboutActivityTest.clickBack(activity);
        assertTrue(activity.isFinishing());
    }
}
