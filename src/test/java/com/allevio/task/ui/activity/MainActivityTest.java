/*
 * Robolectric tests for the four-quadrant main screen. They cover the per-category lists with
 * counts and empty labels, taps that open a quadrant or a task, the FAB tapped or dragged onto a
 * quadrant, long-press dragging a task to another quadrant, swipes that complete or delete with
 * undo, and the info button. start sets the is_app_intro_shown preference before setup and idles
 * the looper, so the screen is tested as it looks after the intro. dragAndDrop hands the decor
 * view the STARTED, DROP and ENDED drag events the system would send. tearDown calls
 * AppStatics.reset after every test.
 */
package com.allevio.task.ui.activity;

import static com.allevio.task.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /** The main screen of a user who has already seen the intro, laid out. */
    private static MainActivity start() {
        PrefsManager.getInstance().putBoolean("is_app_intro_shown", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup so the list rows exist before the tests read them.
        idle(Duration.ZERO);
        return activity;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertStarted(Activity activity, Class<?> screen, String category) {
        // getNextStartedActivity removes the intent it returns, so each call checks a different
        // launch. Passing a null category asserts that the extra is absent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(category, next.getStringExtra("category"));
    }

    /** What the system does after a drag starts: STARTED to all, DROP on the view under the point, ENDED. */
    private static void dragAndDrop(Activity activity, Object localState, View target) {
        // Drag events are sent from the decor view, so the target's centre is taken in window
        // coordinates.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        ClipDescription clip = new ClipDescription("drag", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        // All three events carry the same point, local state and clip; setResult(true) marks the
        // drop as accepted on the ENDED event.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            activity.getWindow().getDecorView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(x).setY(y).setLocalState(localState).setClipDescription(clip).setResult(true).build());
        }
    }

    private static void swipeFirstRow(ListView list, float dx) {
        View row = list.getChildAt(0);
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of a fifth of dx each, then a lift at 60 ms: dx = 60 gives x+12, x+24 and so
        // on up to x+60. There is no idle, so the caller decides when delays run.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static String firstRowText(ListView list) {
        // Reads only the first visible row, which shows "Undo" while a swipe on it is pending.
        return ((TextView) list.getChildAt(0).findViewById(R.id.rowTextView)).getText().toString();
    }

    @Test
    public void quadrantsShowOpenTasksWithCountsAndEmptyLabels() {
        task("Pay rent", 1, false);
        task("Call home", 1, false);
        // Built without start, so the intro preference is not set, yet the quadrant lists are
        // still filled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Two open tasks fill the first list, set its count to "2" and hide its empty label; the
        // empty last quadrant shows its label.
        assertEquals(2, ((ListView) activity.findViewById(R.id.listIU)).getAdapter().getCount());
        assertEquals("2", ((TextView) activity.findViewById(R.id.iu_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iu_tv_center).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listNINU)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ninu_tv_center).getVisibility());
    }

    @Test
    public void tappingTitleOpensQuadrantAndTappingTaskOpensIt() {
        // The two filler tasks go to category 1, so the report is the first and only row of the
        // second quadrant's list.
        task("Filler", 1, false);
        task("Other filler", 1, false);
        TaskModel report = task("Write report", 2, false);
        MainActivity activity = start();

        // Parallel arrays: each quadrant title must open ExistingTasksActivity with the key at the
        // same index.
        int[] titles = {R.id.iu_tv, R.id.inu_tv, R.id.niu_tv, R.id.ninu_tv};
        String[] categories = {"ImportantUrgent", "ImportantNotUrgent", "NotImportantUrgent", "NotImportantNotUrgent"};
        for (int i = 0; i < titles.length; i++) {
            activity.findViewById(titles[i]).performClick();
            assertStarted(activity, ExistingTasksActivity.class, categories[i]);
        }

        ListView inu = list(activity, R.id.listINU);
        inu.performItemClick(inu.getChildAt(0), 0, inu.getItemIdAtPosition(0));
        // peek keeps the intent queued for assertStarted to consume. The "position" extra must
        // hold the task id, not the row index 0; -1 marks a missing extra.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertStarted(activity, TaskViewActivity.class, "ImportantNotUrgent");
        assertEquals(report.getTaskId(), next.getIntExtra("position", -1));
    }

    @Test
    public void fabOpensNewTaskAndItsResultReloadsTheQuadrant() {
        task("Pay rent", 1, false);
        MainActivity activity = start();

        // A plain tap on the FAB opens NewTaskActivity for the first quadrant.
        activity.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(activity).peekNextStartedActivity();
        assertStarted(activity, NewTaskActivity.class, "ImportantUrgent");

        task("Call home", 1, false); // what NewTaskActivity saves before it returns
        // Delivering RESULT_OK with the category reloads that quadrant's list and count from the
        // store.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("category", "ImportantUrgent"));
        assertEquals(2, list(activity, R.id.listIU).getAdapter().getCount());
        assertEquals("2", text(activity, R.id.iu_count));
    }

    @Test
    public void draggingFabOntoQuadrantOpensNewTaskThereInItsColour() {
        MainActivity activity = start();
        View fab = activity.findViewById(R.id.fab);
        ViewGroup sheet = activity.findViewById(R.id.fab_sheet);

        long t = SystemClock.uptimeMillis();
        // A touch down on the FAB comes first, then a drop onto the second quadrant's layout with
        // no local state.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dragAndDrop(activity, null, activity.findViewById(R.id.listINUlayout));

        // The sheet's first child appears in that quadrant's head colour, and nothing is launched
        // until 400 ms later.
        assertEquals(View.VISIBLE, sheet.getChildAt(0).getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.inu_head),
                ((ColorDrawable) sheet.getChildAt(0).getBackground()).getColor());
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(Duration.ofMillis(400));
        assertStarted(activity, NewTaskActivity.class, "ImportantNotUrgent");
    }

    @Test
    public void longPressDraggingTaskMovesItToOtherQuadrant() {
        TaskModel moved = task("Move me", 1, false);
        task("Already there", 3, false);
        MainActivity activity = start();
        ListView iu = list(activity, R.id.listIU);
        View row = iu.getChildAt(0);
        Object dragged = iu.getItemAtPosition(0);

        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        iu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        // Holding past the long-press and tap timeouts plus 100 ms starts the row drag; the
        // adapter item becomes the drag's local state.
        idle(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        dragAndDrop(activity, dragged, activity.findViewById(R.id.listNIU));
        idle(Duration.ZERO);

        // The first quadrant empties and shows its label, and the third now shows two rows. In the
        // store the moved task is second in category 3, after the task already there.
        assertEquals(0, iu.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iu_tv_center).getVisibility());
        assertEquals(2, list(activity, R.id.listNIU).getAdapter().getCount());
        assertEquals("2", text(activity, R.id.niu_count));
        assertEquals(0, TaskDao.getInstance().getTaskList(1, false).size());
        assertEquals(moved.getTaskId(), TaskDao.getInstance().getTaskList(3, false).get(1).getTaskId());
    }

    @Test
    public void swipeRightCompletesLeftDeletesAfterUndoDelayAndUndoKeeps() {
        TaskModel done = task("Done", 1, false);
        TaskModel dropped = task("Drop", 1, false);
        TaskModel kept = task("Keep", 1, false);
        TaskModel grandma = task("Call grandma", 3, false);
        MainActivity activity = start();
        ListView iu = list(activity, R.id.listIU);

        // A 60 px right swipe turns the row into "Undo"; after 2 s "Done" is completed and the
        // count drops to "2".
        swipeFirstRow(iu, 60);
        assertEquals("Undo", firstRowText(iu));
        idle(Duration.ofSeconds(2));
        assertEquals(done.getTaskId(), TaskDao.getInstance().getTaskList(1, true).get(0).getTaskId());
        assertEquals(2, iu.getAdapter().getCount());
        assertEquals("2", text(activity, R.id.iu_count));

        // A left swipe deletes only when the full delay ends: the task still exists at 1900 ms and
        // is gone at 2000 ms.
        swipeFirstRow(iu, -60);
        idle(Duration.ofMillis(1900));
        assertEquals(dropped.getTaskId(), TaskDao.getInstance().getTaskById(dropped.getTaskId()).getTaskId());
        idle(Duration.ofMillis(100));
        assertNull(TaskDao.getInstance().getTaskById(dropped.getTaskId()));
        assertEquals(1, iu.getAdapter().getCount());

        // Tapping the "Undo" row within the delay keeps "Keep" active and sets the count to "1".
        swipeFirstRow(iu, -60);
        assertEquals("Undo", firstRowText(iu));
        iu.performItemClick(iu.getChildAt(0), 0, iu.getItemIdAtPosition(0));
        idle(Duration.ofSeconds(2));
        assertEquals("Keep", firstRowText(iu));
        assertEquals(kept.getTaskId(), TaskDao.getInstance().getTaskList(1, false).get(0).getTaskId());
        assertEquals("1", text(activity, R.id.iu_count));

        // A second swipe on another list's "Undo" row commits that row alone; "Keep" still completes.
        swipeFirstRow(iu, 60);
        ListView niu = list(activity, R.id.listNIU);
        // The second left swipe lands on the third quadrant's "Undo" row and deletes "Call
        // grandma" at once, before any idle, while "Keep" completes once the delay passes.
        swipeFirstRow(niu, -60);
        swipeFirstRow(niu, -60);
        assertNull(TaskDao.getInstance().getTaskById(grandma.getTaskId()));
        idle(Duration.ofSeconds(2));
        assertEquals(0, TaskDao.getInstance().getTaskList(1, false).size());
        assertEquals(0, iu.getAdapter().getCount());
    }

    @Test
    public void infoButtonExpandsSheetThenOpensAbout() {
        MainActivity activity = start();
        ViewGroup sheet = activity.findViewById(R.id.bottom_sheet);

        // The tap expands the bottom sheet first; AboutActivity starts only after 400 ms, with no
        // category extra.
        activity.findViewById(R.id.fab_info).performClick();
        assertEquals(View.VISIBLE, sheet.getChildAt(0).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(Duration.ofMillis(400));
        assertStarted(activity, AboutActivity.class, null);
    }
}
