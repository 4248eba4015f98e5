/*
 * Exercises the task-list home-screen widget through Robolectric's AppWidgetManager shadow. The
 * provider is driven by the broadcasts a launcher sends. The list rows come from the
 * RemoteViewsFactory of the widget's service. Clicks on the inflated widget views stand in for
 * taps on the home screen. The shown category is kept in PrefsManager under widget_category_list,
 * and the tests show it steering the header, the factory's rows and the startup refresh. Tasks are
 * saved through TestData and TaskDao before a widget is placed.
 */
package com.allevio.task.appwidget;

import static com.allevio.task.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.ui.TaskStackBuilderProxyActivity;
import com.allevio.task.ui.activity.NewTaskActivity;
import com.allevio.task.ui.activity.TaskViewActivity;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskListWidgetTest {

    private Application app;
    /**
     * The shadow creates widgets, calls the provider's onUpdate and inflates each widget's views
     * for reading and clicking.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private void hostBroadcast(String action) {
        // Sent explicitly to TaskListWidgetProvider, then the looper is idled so onReceive has run
        // before returning.
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, TaskListWidgetProvider.class)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher places the first widget: APPWIDGET_ENABLED, then onUpdate for the new id. */
    private int place() {
        // ENABLED goes out only for the first widget; createWidget then calls onUpdate for the new
        // id and returns it.
        hostBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        return widgets.createWidget(TaskListWidgetProvider.class, R.layout.task_list_widget);
    }

    /** The list's factory as the host binds it: created, then loaded. */
    private RemoteViewsFactory factory() {
        Intent intent = new Intent(app, TaskListWidgetRemoteViewService.class);
        // The service is created before its factory is asked for, and the factory is then created
        // and loaded, in the order the host binds it.
        RemoteViewsFactory factory = Robolectric.buildService(TaskListWidgetRemoteViewService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private List<String> rows(RemoteViewsFactory factory) {
        // Reloads first so that changes since the last load show; each row is inflated and read as
        // a TextView.
        factory.onDataSetChanged();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            titles.add(((TextView) factory.getViewAt(i).apply(app, null)).getText().toString());
        }
        return titles;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void assertHeader(int widgetId, int title, int color) {
        assertEquals(app.getString(title), text(widgetId, R.id.list_widget_header_title_text));
        View header = widgets.getViewFor(widgetId).findViewById(R.id.list_widget_header_container);
        assertEquals(app.getColor(color), ((ColorDrawable) header.getBackground()).getColor());
    }

    private void assertCounts(int widgetId, String... counts) {
        // The four counters are checked in the order the tests use, category 1 first, and compared
        // as text.
        int[] ids = {R.id.iu_text_view, R.id.inu_text_view, R.id.niu_text_view, R.id.ninu_text_view};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(counts[i], text(widgetId, ids[i]));
        }
    }

    private int storedCategory() {
        // 0 is returned when nothing is stored; removing the last widget stores -1.
        return PrefsManager.getInstance().getInt("widget_category_list", 0);
    }

    @Test
    public void placingShowsOpenCountsAndTheStoredCategoryWithItsOpenTasks() {
        // Quadrant 1 gets three tasks, one then completed, and quadrant 2 gets one. Open counts
        // read 2, 1, 0, 0, and category 1 is stored and shown, its list holding only the open
        // tasks in saving order.
        task("Pay rent", 1, false);
        TaskDao.getInstance().setCompleted(task("Filed taxes", 1, false).getTaskId(), true);
        task("Call home", 1, false);
        task("Plan trip", 2, false);

        int id = place();

        assertEquals(1, storedCategory());
        assertCounts(id, "2", "1", "0", "0");
        assertHeader(id, R.string.category__lbl__important_urgent, R.color.iu_head);
        assertEquals(Arrays.asList("Pay rent", "Call home"), rows(factory()));
    }

    @Test
    public void tappingACountSwitchesTheStoredCategoryHeaderAndList() {
        task("Pay rent", 1, false);
        task("Plan trip", 2, false);
        int id = place();
        RemoteViewsFactory factory = factory();

        // Clicking the second counter stores category 2 and redraws the header; the factory made
        // earlier lists the new category once reloaded.
        widgets.getViewFor(id).findViewById(R.id.inu_text_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, storedCategory());
        assertHeader(id, R.string.category__lbl__important_not_urgent, R.color.inu_head);
        assertEquals(Arrays.asList("Plan trip"), rows(factory));
    }

    @Test
    public void tappingATaskOpensTaskViewThroughTheStackProxy() {
        task("Plan trip", 2, false);
        task("Pay rent", 1, false);
        int taskId = task("Call home", 1, false).getTaskId();
        int id = place();
        final RemoteViewsFactory factory = factory();

        // The host fills the widget's list with the factory's rows, marked as collection items.
        ListView list = widgets.getViewFor(id).findViewById(R.id.task_list_view);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // The flag marks each row as a collection item, so its click goes through the
                // list's template intent as on a launcher.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // Measuring and laying out creates the child views performItemClick needs; row 1 is Call
        // home, the second open task of category 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(1), 1, 0);

        // The tap first reaches TaskStackBuilderProxyActivity, which on create starts
        // TaskViewActivity with the category name and the task id under position.
        Intent proxy = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskStackBuilderProxyActivity.class.getName(), proxy.getComponent().getClassName());
        Robolectric.buildActivity(TaskStackBuilderProxyActivity.class, proxy).create();

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("ImportantUrgent", view.getStringExtra("category"));
        assertEquals(taskId, view.getIntExtra("position", -1));
        TaskViewActivity screen = Robolectric.buildActivity(TaskViewActivity.class, view).setup().get();
        // The task screen must not finish at once when opened with that id.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void plusOpensNewTaskForTheShownCategory() {
        int first = place();
        // Another widget placed while one exists gets only onUpdate, with the stored category.
        PrefsManager.getInstance().putInt("widget_category_list", 3);
        int id = widgets.createWidget(TaskListWidgetProvider.class, R.layout.task_list_widget);
        assertHeader(id, R.string.category__lbl__not_important_urgent, R.color.niu_head);

        // The plus button opens NewTaskActivity for the category its own widget shows; the first
        // widget still shows category 1 though the stored value changed.
        widgets.getViewFor(id).findViewById(R.id.list_widget_new_task_image_view).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("NotImportantUrgent", started.getStringExtra("category"));
        widgets.getViewFor(first).findViewById(R.id.list_widget_new_task_image_view).performClick();
        assertEquals("ImportantUrgent", shadowOf(app).getNextStartedActivity().getStringExtra("category"));
    }

    @Test
    public void aTaskCompletedInTheAppRefreshesCountsAndList() {
        int rent = task("Pay rent", 1, false).getTaskId();
        task("Call home", 1, false);
        int id = place();
        RemoteViewsFactory factory = factory();

        // Completing a task through TaskDao, outside the widget, updates the counts once the
        // looper runs, and the reloaded list drops it.
        TaskDao.getInstance().setCompleted(rent, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertCounts(id, "1", "0", "0", "0");
        assertEquals(Arrays.asList("Call home"), rows(factory));
    }

    @Test
    public void removingTheLastWidgetStoresNoneLogsAndStopsTheStartupRefresh() throws Exception {
        place();
        ShadowLog.clear();
        // Disabling the last widget stores -1 and logs a widget_remove event at INFO under the
        // FirebaseAnalytics tag.
        hostBroadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);

        assertEquals(-1, storedCategory());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.type == Log.INFO && item.msg.contains("widget_remove");
        }
        assertTrue(logged);

        // The next process start: fresh singletons, then TaskApplication.onCreate on the stored prefs.
        shadowOf(app).clearBroadcastIntents();
        // The broadcast record is cleared first so only startup's broadcasts count; with -1
        // stored, none of them is a refresh.
        AppStatics.reset();
        app.onCreate();
        assertEquals(0, refreshesSent());
    }

    private int refreshesSent() {
        // Counts refresh broadcasts by action alone, whatever category they carry.
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.allevio.task.appwidget.ACTION_REFRESH".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
