package com.allevio.task.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.AppStatics;
import com.allevio.task.ui.screens.AboutFragment;
import com.allevio.task.ui.screens.DailyReminderFragment;
import com.allevio.task.ui.screens.TimeFormatFragment;
import com.allevio.tasks.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    public static AboutActivity start() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<String> titles(AboutActivity activity) {
        RecyclerView list = ((AboutFragment) shown(activity)).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The row of the shown preference list with the given title. */
    public static View row(AboutActivity activity, String title) {
        return ((AboutFragment) shown(activity)).getListView().getChildAt(titles(activity).indexOf(title));
    }

    /** Taps the row with that title and returns the screen then shown. */
    public static Fragment open(AboutActivity activity, String title) {
        row(activity, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(activity);
    }

    public static Fragment shown(AboutActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.preference_container);
    }

    public static void clickBack(android.app.Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listSharesAndOpensReminderAndTimeFormatScreens() {
        AboutActivity activity = start();
        assertEquals(java.util.Arrays.asList("Share", "Daily reminder", "Feedback", "Time format"), titles(activity));

        row(activity, "Share").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Tasks App"));

        assertTrue(open(activity, "Daily reminder") instanceof DailyReminderFragment);
        clickBack(activity);
        assertTrue(shown(activity) instanceof AboutFragment);

        assertTrue(open(activity, "Time format") instanceof TimeFormatFragment);
        clickBack(activity);
        assertTrue(shown(activity) instanceof AboutFragment);
        assertFalse(activity.isFinishing());
        clickBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreAppsSheetListsDefaultAppsAndOpensTheirStore() {
        AboutActivity activity = start();
        assertEquals("More apps from Example Studio",
                ((TextView) activity.findViewById(R.id.app_list_title_text)).getText().toString());
        RecyclerView apps = activity.findViewById(R.id.app_list_recycler_view);
        assertEquals(5, apps.getAdapter().getItemCount());
        View first = apps.getChildAt(0);
        assertEquals("Brightline", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        assertEquals(R.drawable.app_default_icon,
                shadowOf(((ImageView) first.findViewById(R.id.app_image)).getDrawable()).getCreatedFromResId());

        apps.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app/sparrow", store.getDataString());
    }

    @Test
    public void logoTogglesSheetAndExpandingLogsEvent() {
        AboutActivity activity = start();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(activity.findViewById(R.id.form_bottom_sheet));
        View logo = activity.findViewById(R.id.about__iv__company_logo);
        ShadowLog.clear();

        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());

        long logged = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.contains("about_app_list")).count();
        assertEquals(1, logged);
    }
}
