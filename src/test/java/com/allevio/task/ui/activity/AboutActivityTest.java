/*
 * Tests AboutActivity in four parts: its preference list in the preference_container fragment,
 * back navigation through the toolbar, the bottom sheet of other apps read from the apps_list
 * value in FirebaseRemoteConfig, and tapping the logo. Icon downloads are served by a local
 * HttpServer, and AsyncTasks are held on a PausedExecutorService so the test chooses when they
 * run. requests and server are shared by serveIcons, startWithApps and tearDown, which stops the
 * server only when a test started one. The public static helpers start, row, open, shown and
 * clickBack work from any AboutActivity.
 */
package com.allevio.task.ui.activity;

import static com.allevio.task.ui.activity.ExistingTasksActivityTest.scroll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    public static AboutActivity start() {
        // Idling lets the fragment and its list lay out before any rows are read.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<String> titles(AboutActivity activity) {
        RecyclerView list = ((AboutFragment) shown(activity)).getListView();
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so the titles are those of rows laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The row of the shown preference list with the given title. */
    public static View row(AboutActivity activity, String title) {
        // If no row has that title, indexOf gives -1 and getChildAt returns null.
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
            // Every ImageButton in the toolbar is clicked; the navigation button is shown as one.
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
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Tasks App"));

        assertTrue(open(activity, "Daily reminder") instanceof DailyReminderFragment);
        clickBack(activity);
        assertTrue(shown(activity) instanceof AboutFragment);

        assertTrue(open(activity, "Time format") instanceof TimeFormatFragment);
        clickBack(activity);
        assertTrue(shown(activity) instanceof AboutFragment);
        // Back from a sub-screen returns to the list; back from the list finishes the activity.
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
        // No apps_list value is set here, so the sheet shows five entries, with the default icon
        // resource on the first.
        assertEquals(5, apps.getAdapter().getItemCount());
        View first = apps.getChildAt(0);
        assertEquals("Brightline", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        assertEquals(R.drawable.app_default_icon,
                shadowOf(((ImageView) first.findViewById(R.id.app_image)).getDrawable()).getCreatedFromResId());

        // Tapping the second row opens its store address with ACTION_VIEW.
        apps.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/app/sparrow", store.getDataString());
    }

    /** Drawable resource ids of the icons in the app rows now attached, in order. */
    private static List<Integer> icons(RecyclerView apps) {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            // getCreatedFromResId gives -1 for a drawable that was not loaded from a resource,
            // such as a decoded download.
            icons.add(shadowOf(((ImageView) apps.getChildAt(i).findViewById(R.id.app_image)).getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    /** Serves an 8 x 8 PNG at every path of a local server, and makes AsyncTasks wait for runAll. */
    private PausedExecutorService serveIcons() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 8 x 8 PNG is encoded once, and every request gets the same bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 on the loopback address lets the system pick a free port, which startWithApps
        // reads back to build the icon URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each request is counted, so the test can tell a download from a cache read.
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks now queue on this executor until runAll, so rows can be scrolled before any
        // download finishes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    /** Starts the screen with that many apps; the first withIcons have icon URLs on the local server. */
    private RecyclerView startWithApps(int count, int withIcons) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Apps at index withIcons and beyond get an empty image string and keep the default
            // icon.
            String image = i < withIcons ? "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/icon" + i + ".png" : "";
            list.put(new JSONObject().put("appName", "Mom's App " + i).put("appImage", image).put("appStoreUrl", ""));
        }
        // The list is set as a default before start, so the activity reads these apps instead of
        // the five the other test sees.
        FirebaseRemoteConfig.getInstance().setDefaults(
                Collections.singletonMap("apps_list", new JSONObject().put("appsList", list).toString()));
        return start().findViewById(R.id.app_list_recycler_view);
    }

    /**
     * The first three of 60 apps have icons. Their rows are scrolled away and back before the downloads run, so
     * each icon is fetched twice into one cache entry and must land only on its own app's row.
     */
    @Test
    public void appIconsAreDownloadedCachedAndShownOnlyOnTheirOwnRow() throws Exception {
        PausedExecutorService background = serveIcons();
        RecyclerView apps = startWithApps(60, 3);
        scroll(apps, 1);
        scroll(apps, -1);
        scroll(apps, 1);

        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Three icons, each requested twice because their rows were bound twice, gives 6 requests.
        assertEquals(6, requests.get());
        assertFalse(icons(apps).contains(-1)); // the rows now shown have no icon of their own

        scroll(apps, -1);
        // Back at the top, the first three rows show downloaded icons and the fourth, which has no
        // URL, shows the default.
        assertEquals(Arrays.asList(-1, -1, -1, R.drawable.app_default_icon), icons(apps).subList(0, 4));
        assertEquals(6, requests.get()); // read back from the cache
    }

    /** A cache directory that can't be opened leaves icons uncached but still shown. */
    @Test
    public void appIconsAreShownWithoutACache() throws Exception {
        PausedExecutorService background = serveIcons();
        // A directory now occupies journal.tmp in the external cache directory, so no file can be
        // created under that name. mkdirs must succeed for the case to hold.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "journal.tmp/taken").mkdirs());
        RecyclerView apps = startWithApps(2, 1);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The first app still shows its downloaded icon, and the second shows the default.
        assertEquals(Arrays.asList(-1, R.drawable.app_default_icon), icons(apps));
    }

    @Test
    public void logoTogglesSheetAndExpandingLogsEvent() {
        AboutActivity activity = start();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(activity.findViewById(R.id.form_bottom_sheet));
        View logo = activity.findViewById(R.id.about__iv__company_logo);
        // The log is cleared so that only the events of this test are counted.
        ShadowLog.clear();

        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());

        // Expanding the sheet logs about_app_list once, and collapsing it logs nothing more under
        // that name.
        long logged = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.contains("about_app_list")).count();
        assertEquals(1, logged);
    }
}
