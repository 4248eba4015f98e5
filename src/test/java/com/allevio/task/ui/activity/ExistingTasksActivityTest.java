/*
 * Robolectric tests for the screen that lists one category's tasks. They cover the toolbar title
 * and colours, the active and completed tabs, the category chips, swipes that complete or delete a
 * task after an undo delay, long-press reordering, delete-all with undo, and the result returned
 * on Back. Each test seeds tasks with TestData.task(title, category number, completed); category 1
 * shows under "ImportantUrgent". open then builds the activity from an intent the way MainActivity
 * does. The helpers read the bound RecyclerView cards and send touches straight into the list,
 * advancing the main looper with idle so that posted removals and animations run. tearDown calls
 * AppStatics.reset after every test.
 */
package com.allevio.task.ui.activity;

import static com.allevio.task.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExistingTasksActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /** Starts the screen as MainActivity does: an intent with the category name. */
    private static ExistingTasksActivity open(String category) {
        // The "category" extra carries the category key, such as "ImportantUrgent", which the
        // screen maps to its title and colours.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExistingTasksActivity.class)
                .putExtra("category", category);
        ExistingTasksActivity activity = Robolectric.buildActivity(ExistingTasksActivity.class, intent).setup().get();
        // idle(0) runs only work that is already due, so the first list binding is done before the
        // caller reads any cards.
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.tasks_recycler_view);
    }

    private static View card(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers may only ask for cards currently on screen.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> cards(Activity activity) {
        List<String> titles = new ArrayList<>();
        // Walks every adapter position in order, so this works only while all items are bound on
        // screen.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) card(activity, i).findViewById(R.id.msg_lable)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The toolbar title, toolbar and button colours, count and cards of the category shown. */
    private static void assertShows(Activity activity, String title, int colorId, String... cards) {
        // The resource id is resolved to a colour int and compared with the toolbar's
        // ColorDrawable and the button's text colour; the cast fails if the toolbar background is
        // a different drawable.
        int color = ContextCompat.getColor(activity, colorId);
        assertEquals(title, text(activity, R.id.toolbar__tv__title));
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(color, ((TextView) activity.findViewById(R.id.create_or_delete_task_button)).getCurrentTextColor());
        // The count label must equal the number of expected cards, for example "2" for two titles.
        assertEquals(String.valueOf(cards.length), text(activity, R.id.toolbar_existing_count));
        assertEquals(Arrays.asList(cards), cards(activity));
    }

    /**
     * Touches the card at position, optionally holds it for a long press, moves by (dx, dy) in steps, lifts.
     * Returns how far the card had slid sideways in a frame drawn just before the lift.
     */
    private static float gesture(Activity activity, int position, boolean longPress, float dx, float dy) {
        RecyclerView rv = list(activity);
        View card = card(activity, position);
        // Starts at the card's centre, in the list's own coordinates, which is what
        // dispatchTouchEvent on the list expects.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding for the long-press timeout plus a 100 ms margin lets the long-press callback
            // fire and start a drag before any move.
            idle(ViewConfiguration.getLongPressTimeout() + 100);
        }
        // The looper is not idled while the finger is down: a held drag re-posts its auto-scroll every frame.
        long time = SystemClock.uptimeMillis();
        // Ten moves 10 ms apart, each covering a tenth of (dx, dy); with dx = -800, step 1 is at
        // x-80 and step 10 at x-800.
        for (int step = 1; step <= 10; step++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(down, time + step * 10, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        // Drawing one frame into a throwaway bitmap makes the card's translation reflect the last
        // move before the lift is sent.
        rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
        float slid = card.getTranslationX();
        // The lift comes at the final point; the 500 ms idle lets release animations end while
        // staying short of the two-second waits the tests use afterwards.
        rv.dispatchTouchEvent(MotionEvent.obtain(down, time + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(500);
        return slid;
    }

    /** Scrolls the list to its end (direction 1) or its start (-1) in steps, recycling rows on the way. */
    static void scroll(RecyclerView rv, int direction) {
        // Twenty steps of a quarter list height each, five list heights in total (800 px gives 200
        // px per step). The idle after each step lets recycled rows be bound again.
        for (int step = 0; step < 20; step++) {
            rv.scrollBy(0, direction * rv.getHeight() / 4);
            idle(0);
        }
    }

    @Test
    public void opensCategoryWithTabsAndActionButton() {
        // Category 1 holds two active tasks and one completed task, and the category 2 task must
        // not appear on this screen.
        task("Pay rent", 1, false);
        task("Call bank", 1, false);
        task("Old bill", 1, true);
        task("Read book", 2, false);
        ExistingTasksActivity activity = open("ImportantUrgent");

        // Only active category-1 tasks appear, in the order they were created.
        assertShows(activity, "Important & Urgent", R.color.iu_head, "Pay rent", "Call bank");
        assertEquals(View.VISIBLE, visibility(activity, R.id.iu_selected));
        assertEquals(View.GONE, visibility(activity, R.id.iu_n_selected));
        assertEquals("New task", text(activity, R.id.create_or_delete_task_button));

        // The completed tab lists only completed tasks and turns the button into "Delete all".
        activity.findViewById(R.id.completed_tab).performClick();
        idle(0);
        assertShows(activity, "Important & Urgent", R.color.iu_head, "Old bill");
        assertEquals("Delete all", text(activity, R.id.create_or_delete_task_button));

        activity.findViewById(R.id.active_tab).performClick();
        idle(0);
        assertEquals(Arrays.asList("Pay rent", "Call bank"), cards(activity));
        assertEquals("New task", text(activity, R.id.create_or_delete_task_button));
        // On the active tab the button starts NewTaskActivity for a result, with request code 1
        // and the category key shown.
        activity.findViewById(R.id.create_or_delete_task_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewTaskActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("ImportantUrgent", started.intent.getStringExtra("category"));
        assertEquals(1, started.requestCode);
    }

    @Test
    public void chipsSwitchCategory() {
        task("Pay rent", 1, false);
        task("Plan trip", 2, false);
        task("Learn piano", 2, false);
        ExistingTasksActivity activity = open("ImportantUrgent");

        // Tapping the unselected chip of another category changes the title, colours and cards.
        // The selected and unselected chip views swap visibility for both the new and the old
        // category.
        activity.findViewById(R.id.inu_n_selected).performClick();
        idle(0);

        assertShows(activity, "IMPORTANT NOT URGENT", R.color.inu_head, "Plan trip", "Learn piano");
        assertEquals(View.VISIBLE, visibility(activity, R.id.inu_selected));
        assertEquals(View.GONE, visibility(activity, R.id.inu_n_selected));
        assertEquals(View.GONE, visibility(activity, R.id.iu_selected));
        assertEquals(View.VISIBLE, visibility(activity, R.id.iu_n_selected));
    }

    @Test
    public void swipeRightCompletesSwipeLeftDeletesUndoKeeps() {
        int done = task("Pay rent", 1, false).getTaskId();
        int kept = task("Call bank", 1, false).getTaskId();
        ExistingTasksActivity activity = open("ImportantUrgent");
        // Each swipe covers 80% of the list width.
        int width = list(activity).getWidth();

        // A left swipe slides card 1 by about its full distance (within 1 px) and shows the card's
        // undo label.
        assertEquals(-0.8f * width, gesture(activity, 1, false, -0.8f * width, 0), 1);
        assertEquals(View.VISIBLE, card(activity, 1).findViewById(R.id.undo_text).getVisibility());
        // Undo followed by a wait past the delay leaves the task active and hides the label again.
        card(activity, 1).findViewById(R.id.undo_text).performClick();
        idle(2500);
        assertEquals(View.GONE, card(activity, 1).findViewById(R.id.undo_text).getVisibility());
        assertFalse(TaskDao.getInstance().getTaskById(kept).isCompleted());

        // A right swipe completes the task once the 2000 ms delay passes, which removes its card
        // from the active list.
        gesture(activity, 0, false, 0.8f * width, 0);
        assertEquals(View.VISIBLE, card(activity, 0).findViewById(R.id.undo_text).getVisibility());
        idle(2000);
        assertTrue(TaskDao.getInstance().getTaskById(done).isCompleted());
        assertEquals(Arrays.asList("Call bank"), cards(activity));

        // A left swipe deletes the task, so getTaskById returns null and the list empties.
        gesture(activity, 0, false, -0.8f * width, 0);
        idle(2000);
        assertNull(TaskDao.getInstance().getTaskById(kept));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    /** A card with a pending swipe is recycled for other cards while scrolled away, or bound again on return. */
    @Test
    public void pendingSwipeRemovesOnlyItsTaskAfterScrolling() {
        // Twenty tasks let rows leave the screen, so view holders are recycled while a swipe is
        // pending.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            ids.add(task("Task " + i, 1, false).getTaskId());
        }
        ExistingTasksActivity activity = open("ImportantUrgent");
        RecyclerView rv = list(activity);

        // First round: the delay expires while the swiped card is scrolled away and its holder may
        // serve other rows. Only task 0 may be deleted.
        gesture(activity, 0, false, -0.8f * rv.getWidth(), 0);
        scroll(rv, 1);
        idle(2000);
        scroll(rv, -1);
        assertNull(TaskDao.getInstance().getTaskById(ids.get(0)));

        // Second round, on the new first card (Task 1): the list scrolls away and back before the
        // delay expires, so the delay ends while the card is bound again.
        gesture(activity, 0, false, -0.8f * rv.getWidth(), 0);
        scroll(rv, 1);
        scroll(rv, -1);
        idle(2000);
        assertNull(TaskDao.getInstance().getTaskById(ids.get(1)));
        // Eighteen of twenty tasks remain in the store and in the adapter, and Task 2 now leads,
        // so neither pending removal hit another task.
        assertEquals(18, TaskDao.getInstance().getTaskList(1, false).size());
        assertEquals(18, rv.getAdapter().getItemCount());
        assertEquals("Task 2", ((TextView) card(activity, 0).findViewById(R.id.msg_lable)).getText().toString());
    }

    @Test
    public void longPressDragSwapsAndStoresOrder() {
        task("First", 1, false);
        task("Second", 1, false);
        ExistingTasksActivity activity = open("ImportantUrgent");

        // dy brings card 1's centre to 2 px above card 0's centre. With tops 0 and 150 and height
        // 150, the touch starts at 225 and ends at 73.
        gesture(activity, 1, true, 0, card(activity, 0).getTop() - card(activity, 1).getTop() - 2);
        assertEquals(Arrays.asList("Second", "First"), cards(activity));

        // A freshly opened screen reads the same order, so the swap was stored and not only shown.
        assertEquals(Arrays.asList("Second", "First"), cards(open("ImportantUrgent")));
    }

    @Test
    public void deleteAllOnCompletedWithUndo() {
        // Two completed tasks and one active task, all in category 1.
        task("Old bill", 1, true);
        task("Old call", 1, true);
        task("Open task", 1, false);
        ExistingTasksActivity activity = open("ImportantUrgent");
        activity.findViewById(R.id.completed_tab).performClick();
        View button = activity.findViewById(R.id.create_or_delete_task_button);

        // Delete all empties the list at once and turns the button into "Undo" for the undo
        // period.
        button.performClick();
        idle(0);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals("Undo", text(activity, R.id.create_or_delete_task_button));
        // Undo within the period restores both cards in their old order, and the store still holds
        // both tasks.
        button.performClick();
        idle(2500);
        assertEquals(Arrays.asList("Old bill", "Old call"), cards(activity));
        assertEquals("Delete all", text(activity, R.id.create_or_delete_task_button));
        assertEquals(2, TaskDao.getInstance().getTaskList(1, true).size());

        // A card swiped just before Delete all keeps no pending action on the emptied list.
        gesture(activity, 0, false, 0.8f * list(activity).getWidth(), 0);
        // Delete all runs while a right-swipe action on a completed card is still pending. After
        // the delay the list is empty, both completed tasks are gone, the active task is untouched
        // and the label is "Delete all" again.
        button.performClick();
        idle(2000);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals("Delete all", text(activity, R.id.create_or_delete_task_button));
        assertEquals(0, TaskDao.getInstance().getTaskList(1, true).size());
        assertEquals(1, TaskDao.getInstance().getTaskList(1, false).size());
    }

    @Test
    public void menuOpensAboutAndBackReturnsShownCategory() {
        ExistingTasksActivity activity = open("ImportantUrgent");

        // The menu view starts AboutActivity for a result.
        activity.findViewById(R.id.task_view_menu).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), started.intent.getComponent().getClassName());

        // After switching to the "NotImportantNotUrgent" chip, a full back press (down then up)
        // finishes the screen with RESULT_OK and the category shown at that moment, not the one
        // the screen was opened with.
        activity.findViewById(R.id.ninu_n_selected).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("NotImportantNotUrgent", shadowOf(activity).getResultIntent().getStringExtra("category"));
    }
}
