/*
 * Drives the feedback home screen under Robolectric, covering four paths: opening it from the
 * About screen, rating with the star bar, filling the feedback tab, and closing. Each test builds
 * a fresh activity. Taps are simulated clicks or touch events, and started activities are read
 * from the shadows, since Robolectric records them without launching anything. The tests that
 * check the sync payload run the activity through pause, stop and destroy first. They then parse
 * the single pending FeedbackSyncJob request's feedbackRequest extra as JSON.
 */
package com.allevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.allevio.sdk.ui.activity.impl.AuroraHomeActivity;
import com.allevio.task.AppStatics;
import com.allevio.task.ui.activity.AboutActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AuroraHomeActivityTest {

    /**
     * Clears every static singleton, the SDK instance included, after each test so the next test's
     * application opens its own database, prefs and job manager.
     */
    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private static void idle() {
        // The main looper is paused, so posted or delayed work up to one second ahead runs here,
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aboutFeedbackOpensHomeWithRatingAndFeedbackTabsAndCloseFinishes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) about.getSupportFragmentManager()
                .findFragmentById(com.allevio.tasks.R.id.preference_container);
        // Adapter position 2 of the preference list is the Feedback entry; clicking it only
        // records the intent it starts.
        prefs.getListView().findViewHolderForAdapterPosition(2).itemView.performClick(); // Feedback

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolving through the package manager checks that the recorded intent, explicit or not,
        // maps to AuroraHomeActivity in the manifest.
        ResolveInfo info = about.getPackageManager().resolveActivity(started, 0);
        assertEquals(AuroraHomeActivity.class.getName(), info.activityInfo.name);

        // Built from that same intent, so the screen gets exactly the extras and action the About
        // screen sent.
        AuroraHomeActivity home = Robolectric.buildActivity(AuroraHomeActivity.class, started).setup().get();
        TabLayout tabs = home.findViewById(R.id.home_tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(home.getString(R.string.rating_text), tabs.getTabAt(0).getText().toString());
        assertEquals(home.getString(R.string.feedback_text), tabs.getTabAt(1).getText().toString());
        // The screen must run in the host app's Aurora theme, read back as the theme resource id
        // the shadow recorded.
        assertEquals(com.allevio.tasks.R.style.AppTheme_AuroraTheme, (int) shadowOf(home).callGetThemeResId());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The navigation button is found by type rather than by id: every ImageButton child of the
        // toolbar is clicked, and one of them must finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(home.isFinishing());
    }

    private static ActivityController<AuroraHomeActivity> home() {
        // setup runs create, start, resume and visible; the controller is returned so a test can
        // later drive pause, stop and destroy itself.
        return Robolectric.buildActivity(AuroraHomeActivity.class).setup();
    }

    /** Taps the star bar at the middle of the given star, as a finger would. */
    private static void rate(AuroraHomeActivity home, int stars) {
        View bar = home.findViewById(R.id.app_rating_bar);
        // x is the middle of the chosen fifth of the padded content width; with width 500 and no
        // padding, 4 stars gives 500 * 3.5 / 5 = 350.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
        // A down and then an up 10 ms later at the same point, at the bar's vertical centre, make
        // one tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    private static JSONObject scheduledRequest() throws Exception {
        // Exactly one sync request must be pending for the tag; its payload is a JSON string under
        // feedbackRequest, and a missing key makes the parse fail.
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag("FeedbackSyncJob");
        assertEquals(1, jobs.size());
        return new JSONObject(jobs.iterator().next().getExtras().getString("feedbackRequest", null));
    }

    @Test
    public void highRatingShowsLabelAndStoreButtonOpensStoreClosesAndSchedulesRating() throws Exception {
        ActivityController<AuroraHomeActivity> controller = home();
        AuroraHomeActivity home = controller.get();
        // Four stars counts as a high rating: the label reads Liked it and both the info panel and
        // its negative button are shown.
        rate(home, 4);
        assertEquals("Liked it", ((TextView) home.findViewById(R.id.rating_bar_info_text)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rating_info_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rating_info_negative_button).getVisibility());

        // The positive button then opens the store listing with ACTION_VIEW and closes the screen.
        home.findViewById(R.id.rating_info_positive_button).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.allevio.tasks", store.getDataString());
        assertTrue(home.isFinishing());

        // The rest of the lifecycle is run through destroy before the pending job is read, as a
        // closing screen would go.
        controller.pause().stop().destroy();
        JSONObject request = scheduledRequest();
        assertEquals(4, request.getDouble("rate"), 0);
        assertEquals("EVENT_YES_RATE_ON_PLAY_STORE", request.getString("userEvent"));
    }

    @Test
    public void lowRatingLeadsToFeedbackTab() {
        AuroraHomeActivity home = home().get();
        // Two stars hides the negative button, and the positive button moves the pager to the
        // feedback page, index 1, instead of starting the store.
        rate(home, 2);
        assertEquals(View.GONE, home.findViewById(R.id.rating_info_negative_button).getVisibility());
        home.findViewById(R.id.rating_info_positive_button).performClick();
        idle();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_view_pager)).getCurrentItem());
    }

    /**
     * Opens the Feedback tab by clicking its tab view, then idles so the pager settles on it.
     */
    private static AuroraHomeActivity feedbackTab(ActivityController<AuroraHomeActivity> controller) {
        AuroraHomeActivity home = controller.get();
        ((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(1).view.performClick();
        idle();
        return home;
    }

    private static void type(AuroraHomeActivity home, String feedback, String email) {
        ((EditText) home.findViewById(R.id.feedback_text)).setText(feedback);
        ((EditText) home.findViewById(R.id.feedback_email_text)).setText(email);
    }

    @Test
    public void feedbackTabRefusesEmptyFieldsAndMalformedEmailAndThanksValidInput() {
        AuroraHomeActivity home = feedbackTab(home());
        View send = home.findViewById(R.id.feedback_send_button);
        // With both fields empty, send only shows a toast.
        send.performClick();
        assertEquals("Please fill up all the fields", ShadowToast.getTextOfLatestToast());
        // An address with no dot after the at sign is refused with a different toast, and the
        // thanks panel stays hidden.
        type(home, "Love the quadrants", "me@example");
        send.performClick();
        assertEquals("Please enter a valid mail id", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.feedback_thanks_container).getVisibility());

        // A well-formed address swaps the feedback box for the thanks panel once the looper has
        // run.
        type(home, "Love the quadrants", "me@example.com");
        send.performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.feedback_thanks_container).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.feedback_box_container).getVisibility());
    }

    @Test
    public void closingWithFeedbackAndEmailSchedulesSyncJobWithRequestJson() throws Exception {
        ActivityController<AuroraHomeActivity> controller = home();
        AuroraHomeActivity home = feedbackTab(controller);
        type(home, "Add dark mode", "me@example.com");
        // The text is typed but never sent, yet closing still leaves a sync request. Its rate is 0
        // because no star was tapped, the address goes under userName, and the event is
        // EVENT_NONE.
        home.findViewById(R.id.feedback_close_button).performClick();
        assertTrue(home.isFinishing());
        controller.pause().stop().destroy();

        JSONObject request = scheduledRequest();
        assertEquals(0, request.getDouble("rate"), 0);
        assertEquals("Add dark mode", request.getString("feedback"));
        assertEquals("me@example.com", request.getString("userName"));
        assertEquals("com.allevio.tasks", request.getString("appName"));
        assertEquals("1.5.1", request.getString("appVersion"));
        assertEquals("Android", request.getString("osType"));
        assertEquals("Android", request.getString("deviceType"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), request.getString("osVersion"));
        assertEquals(Build.MODEL, request.getString("deviceName"));
        assertEquals(Build.MANUFACTURER, request.getString("deviceManufacture"));
        // Only the shape of the resolution is checked: two integers, each followed by px, joined
        // by " X ".
        assertTrue(request.getString("deviceScreenResolution").matches("\\d+px X \\d+px"));
        assertEquals("EVENT_NONE", request.getString("userEvent"));
    }
}
