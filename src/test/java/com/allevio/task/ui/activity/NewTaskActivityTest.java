/*
 * Drives NewTaskActivity through Robolectric as a user would. The tests type a name, pick a due
 * date and time through the two chained picker dialogs, build a checklist longer than the screen,
 * and then save or press back. After each flow they read the stored task from TaskDao, look for
 * the reminder aimed at AlarmReceiver among the shadowed AlarmManager's alarms, and check the
 * result intent. TaskViewActivityTest imports the package-visible static helpers, so their
 * signatures, dialog tags and view ids are shared. Each helper that triggers UI work drains the
 * main looper afterwards, because dialogs, fragment transactions and RecyclerView layout only
 * happen once queued messages run.
 */
package com.allevio.task.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;
import com.allevio.task.receiver.AlarmReceiver;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewTaskActivityTest {

    /**
     * Runs after every test, even one whose assertion threw, so AppStatics.reset() is not skipped
     * after a failure.
     */
    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /**
     * Runs everything queued on the paused main looper; without it, clicks that post work (dialog
     * fragments, adapter updates, layout) have not taken effect when the next line inspects the
     * views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the date row, then confirms the date dialog and the time dialog that follows it. */
    static void pickDueTime(AppCompatActivity activity, int dateRowId, int y, int m, int d, int h, int min) {
        activity.findViewById(dateRowId).performClick();
        // Lets the date dialog fragment commit; before that findFragmentByTag returns null and the
        // cast line throws.
        idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("date_dialog")).getDialog();
        // Months are zero-based as in Calendar, so Calendar.MARCH is 2; clicking the positive
        // button confirms the picked date.
        date.updateDate(y, m, d);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog only appears after the date is confirmed, so this idle must come before
        // looking up "time_dialog".
        idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("time_dialog")).getDialog();
        // Hours run 0 to 23 here whatever the app's time format is, so 14 means 2 PM.
        time.updateTime(h, min);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The task reminder among the scheduled alarms (the app also schedules its daily greetings). */
    static ScheduledAlarm reminder() {
        // Reads the target component from the Intent saved inside each alarm's PendingIntent;
        // alarms whose intent has no explicit component fail the null check and are skipped.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(AlarmReceiver.class.getName())) {
                return alarm;
            }
        }
        // Null means no task reminder is scheduled, which the back-press test relies on; if
        // several alarms match, the first one is returned.
        return null;
    }

    static long minuteOf(int y, int m, int d, int h, int min) {
        // clear() zeroes the seconds and milliseconds that getInstance() takes from the current
        // clock, so the result is an exact minute in the default zone, e.g. (2031, Calendar.MARCH,
        // 5, 14, 30) gives the epoch minute of 5 March 14:30 local time.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, h, min);
        // Integer division drops the seconds, matching how the tests divide alarm trigger times by
        // 60000.
        return c.getTimeInMillis() / 60000;
    }

    /**
     * Twelve titles, enough that the checklist cannot show every row at once; index 2 is "Stove".
     */
    static final List<String> CAMPING = Arrays.asList("Tent", "Sleeping bag", "Stove", "Lamp", "Map", "Rope",
            "Knife", "Kettle", "Matches", "Jacket", "Boots", "Sunhat");

    /** Scrolls the checklist as a finger would until the row at this position is laid out. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the lookup needs both the scroll and the idle that lays out the new rows.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Types each title into the entry row at the end of the list and presses Done on it. */
    static void typeItems(RecyclerView list, List<String> titles) {
        for (String title : titles) {
            // The last adapter position is the blank entry row, and each Done adds a row before
            // it, so the entry row moves down one per title, e.g. from 2 to 14 over twelve titles
            // when two items already exist.
            EditText entry = row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.check_list_content_text);
            entry.setText(title);
            // Sends the editor action that the keyboard's Done key would send; the idle lets the
            // new row bind before the next pass looks for the entry row.
            entry.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
        }
    }

    /** Done with an empty checklist title is refused with a toast; with the title it closes the checklist. */
    static void doneWithTitle(Activity activity, String title) {
        EditText field = activity.findViewById(R.id.check_list_label);
        // Clearing first makes the refusal check hold even when the field already holds text.
        field.setText("");
        shadowOf(activity).clickMenuItem(R.id.check_list_done);
        assertEquals("Please enter the title", ShadowToast.getTextOfLatestToast());
        field.setText(title);
        shadowOf(activity).clickMenuItem(R.id.check_list_done);
        // Runs whatever the second click queued before callers read the counter text.
        idle();
    }

    /** The stored checklist holds exactly these titles in order, and only the ticked ones are checked. */
    static void assertStored(List<CheckListModel> stored, List<String> titles, String... ticked) {
        // Titles are collected in stored order, so the final equality also catches reordered,
        // missing or extra items.
        List<String> found = new ArrayList<>();
        for (CheckListModel item : stored) {
            found.add(item.getTitle());
            // The message is the title, so a failure names the item whose checked flag disagrees
            // with the ticked list.
            assertEquals(item.getTitle(), Arrays.asList(ticked).contains(item.getTitle()), item.isChecked());
        }
        assertEquals(titles, found);
    }

    private static NewTaskActivity open(String category) {
        // The result intent is expected to echo this "category" extra; setup() takes the activity
        // through create, start and resume and makes it visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTaskActivity.class).putExtra("category", category);
        return Robolectric.buildActivity(NewTaskActivity.class, intent).setup().get();
    }

    @Test
    public void savesNamedTaskWithDueTimeChecklistAndReminder() {
        // With this preference the screen shows 14:30, while the stored due date checked below is
        // still in 12-hour form.
        PrefsManager.getInstance().putInt("time_format", 24);
        NewTaskActivity activity = open("ImportantNotUrgent");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals("Please enter the task name", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.new_task_message)).setText("Pay rent");
        // Using next year keeps the picked time in the future whatever today's date is.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pickDueTime(activity, R.id.new_task_date_layout, year, Calendar.MARCH, 5, 14, 30);
        assertEquals("05 Mar " + year + ", 14:30", text(activity, R.id.new_task_date));

        activity.findViewById(R.id.add_check_list_layout).performClick();
        idle();
        RecyclerView rows = activity.findViewById(R.id.check_list_recycler_view);
        typeItems(rows, CAMPING);
        // Because fewer rows are attached than there are items, later steps must scroll to reach
        // the rows below, which row() does.
        assertTrue(rows.getChildCount() < CAMPING.size()); // the list is longer than the screen
        // Ticks "Stove", adapter position 2.
        row(rows, 2).findViewById(R.id.checked_text_single_choice).performClick();
        // Position 12 is the entry row after the twelve items; scrolling there and back to the top
        // rebinds rows that left the screen, so the ticks checked later must survive rebinding.
        row(rows, CAMPING.size());
        row(rows, 0);
        doneWithTitle(activity, "Papers");
        // The counter reads checked over total: only Stove of twelve is ticked, giving [1 / 12].
        assertEquals("Papers [1 / 12]", text(activity, R.id.check_list_counter_text));

        activity.findViewById(R.id.save_button).performClick();
        // The task saved from "ImportantNotUrgent" is expected in the list read with 2, as the
        // only one there.
        List<TaskModel> saved = TaskDao.getInstance().getTaskList(2, false);
        assertEquals(1, saved.size());
        TaskModel task = saved.get(0);
        assertEquals("Pay rent", task.getTitle());
        // The stored due date is in 12-hour form, so 14:30 becomes 02:30 PM.
        assertEquals("05 Mar " + year + ", 02:30 PM", task.getDueDate());
        assertStored(task.getCheckList(), CAMPING, "Stove");
        assertEquals("Papers", task.getCheckListTitle());
        ScheduledAlarm alarm = reminder();
        // Both sides are whole minutes, so the seconds in the trigger time don't affect the check.
        assertEquals(minuteOf(year, Calendar.MARCH, 5, 14, 30), alarm.triggerAtTime / 60000);
        // getIntExtra returns -1 if the reminder's intent lacks "task_id", which would fail
        // against the saved id.
        assertEquals(task.getTaskId(), shadowOf(alarm.operation).getSavedIntent().getIntExtra("task_id", -1));
        // ShadowLog keeps logged lines, so the analytics event can be found by its tag and message
        // prefix.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("Logging event: task_created")));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ImportantNotUrgent", shadowOf(activity).getResultIntent().getStringExtra("category"));
    }

    @Test
    public void backWithoutTimeSavesTaskWithoutDueDateOrReminder() {
        NewTaskActivity activity = open("NotImportantUrgent");
        ((EditText) activity.findViewById(R.id.new_task_message)).setText("Water plants");
        // Back with a name but no picked time is expected to save the task anyway.
        activity.onBackPressed();

        // get(0) throws IndexOutOfBoundsException if nothing was stored under 3, the list expected
        // for "NotImportantUrgent".
        TaskModel task = TaskDao.getInstance().getTaskList(3, false).get(0);
        assertEquals("Water plants", task.getTitle());
        assertNull(task.getDueDate());
        assertFalse(task.isDueDateSet());
        assertNull(reminder());
        assertEquals("NotImportantUrgent", shadowOf(activity).getResultIntent().getStringExtra("category"));
    }
}
