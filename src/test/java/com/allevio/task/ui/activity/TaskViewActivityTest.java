/*
 * Stores a task directly through TaskDao, opens it in TaskViewActivity, edits it through the UI
 * and checks what is written back. One test edits the title and due time, covering the refused
 * blank title, the stored 12-hour due date and the reminder alarm. The other adds, ticks, unticks
 * and deletes checklist rows and closes the checklist with a title. Both tests reuse
 * NewTaskActivityTest's helpers for pickers, checklist rows and alarm lookup, and the checklist
 * test depends on item order in the stored list.
 */
package com.allevio.task.ui.activity;

import static com.allevio.task.TestData.item;
import static com.allevio.task.ui.activity.NewTaskActivityTest.CAMPING;
import static com.allevio.task.ui.activity.NewTaskActivityTest.assertStored;
import static com.allevio.task.ui.activity.NewTaskActivityTest.doneWithTitle;
import static com.allevio.task.ui.activity.NewTaskActivityTest.minuteOf;
import static com.allevio.task.ui.activity.NewTaskActivityTest.pickDueTime;
import static com.allevio.task.ui.activity.NewTaskActivityTest.reminder;
import static com.allevio.task.ui.activity.NewTaskActivityTest.row;
import static com.allevio.task.ui.activity.NewTaskActivityTest.idle;
import static com.allevio.task.ui.activity.NewTaskActivityTest.text;
import static com.allevio.task.ui.activity.NewTaskActivityTest.typeItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskViewActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /** Stores a task in the first quadrant and opens it as MainActivity does. */
    private static TaskViewActivity openStored(String title, String dueDate, String note, CheckListModel... items) {
        // The checklist is copied into an ArrayList, since Arrays.asList alone gives a fixed-size
        // list.
        TaskModel task = new TaskModel();
        task.setTitle(title);
        task.setQuadrant(1);
        task.setDueDate(dueDate);
        task.setCheckListTitle(note);
        task.setCheckList(new ArrayList<>(Arrays.asList(items)));
        // saveTask returns a long, narrowed to int for the "position" extra; the extra carries
        // this stored id, not a list index.
        int id = (int) TaskDao.getInstance().saveTask(task);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskViewActivity.class)
                .putExtra("category", "ImportantUrgent").putExtra("position", id);
        return Robolectric.buildActivity(TaskViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsStoredTaskAndSavesEditedTitleWithNewDueTime() {
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        TaskViewActivity activity = openStored("Call home", "10 Jan " + year + ", 09:00 AM", "Calls",
                item("Dial", true), item("Talk", false));
        assertEquals("Call home", text(activity, R.id.task_view_message));
        assertEquals("10 Jan " + year + ", 09:00 AM", text(activity, R.id.task_view_date));
        // "Dial" is the one ticked item of two, hence [1 / 2].
        assertEquals("Calls [1 / 2]", text(activity, R.id.check_list_label_text));

        activity.findViewById(R.id.task_view_message).performClick();
        EditText edit = activity.findViewById(R.id.edit_task_view_message);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("Call home", edit.getText().toString());
        // Two spaces must be refused like an empty title, so the blank check has to ignore
        // whitespace.
        edit.setText("  ");
        activity.findViewById(R.id.save_button).performClick();
        assertEquals("Please enter the Task", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        edit.setText("Call mum");
        // 18:45 is picked on a 24-hour clock; the screen is expected to show it in 12-hour form as
        // 06:45 PM.
        pickDueTime(activity, R.id.task_view_date_layout, year, Calendar.MARCH, 5, 18, 45);
        assertEquals("05 Mar " + year + ", 06:45 PM", text(activity, R.id.task_view_date));
        activity.findViewById(R.id.save_button).performClick();

        TaskModel task = TaskDao.getInstance().getTaskList(1, false).get(0);
        assertEquals("Call mum", task.getTitle());
        assertEquals("05 Mar " + year + ", 06:45 PM", task.getDueDate());
        // Editing the title and date must leave both stored checklist items in place.
        assertEquals(2, task.getCheckList().size());
        ScheduledAlarm alarm = reminder();
        assertEquals(minuteOf(year, Calendar.MARCH, 5, 18, 45), alarm.triggerAtTime / 60000);
        assertEquals(task.getTaskId(), shadowOf(alarm.operation).getSavedIntent().getIntExtra("task_id", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ImportantUrgent", shadowOf(activity).getResultIntent().getStringExtra("category"));
    }

    @Test
    public void checklistRowsAreAddedCheckedAndDeletedAndDoneHandsTheListBack() {
        TaskViewActivity activity = openStored("Shop", null, "Groceries", item("Milk", false), item("Eggs", false));
        // The "position" extra holds the stored task id that openStored put there.
        int taskId = activity.getIntent().getIntExtra("position", 0);
        activity.findViewById(R.id.add_check_list_layout).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.check_list_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount()); // the stored rows and a blank entry row

        typeItems(list, CAMPING);
        // Twelve typed titles on top of three rows give 15: two stored items, twelve new ones and
        // the entry row.
        assertEquals(15, list.getAdapter().getItemCount());

        // With the order Milk, Eggs, Tent, Sleeping bag, Stove, this ticks Eggs; Tent is clicked
        // twice so it ends unticked, and position 4 ticks Stove.
        row(list, 1).findViewById(R.id.checked_text_single_choice).performClick();
        CheckBox tent = row(list, 2).findViewById(R.id.checked_text_single_choice);
        tent.performClick();
        tent.performClick();
        row(list, 4).findViewById(R.id.checked_text_single_choice).performClick();
        // Position 14 is the entry row; scrolling there and back to position 0 rebinds rows that
        // left the screen.
        row(list, 14);

        // Row 0 is "Milk"; its text is focused before its delete icon is checked as visible.
        row(list, 0).findViewById(R.id.check_list_content_text).requestFocus();
        View delete = row(list, 0).findViewById(R.id.check_list_delete_image);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertEquals(14, list.getAdapter().getItemCount());
        // The deletion is already stored before Save is pressed: the stored list now starts with
        // "Eggs".
        assertEquals("Eggs", TaskDao.getInstance().getTaskById(taskId).getCheckList().get(0).getTitle());

        doneWithTitle(activity, "Weekend");
        // 13 items remain once "Milk" is gone, and two of them are ticked: Eggs and Stove.
        assertEquals("Weekend [2 / 13]", text(activity, R.id.check_list_label_text));

        activity.findViewById(R.id.save_button).performClick();
        List<CheckListModel> stored = TaskDao.getInstance().getTaskById(taskId).getCheckList();
        assertEquals("Weekend", TaskDao.getInstance().getTaskById(taskId).getCheckListTitle());
        List<String> expected = new ArrayList<>(Collections.singletonList("Eggs"));
        expected.addAll(CAMPING);
        // The expected order is Eggs followed by the twelve typed titles; Tent is not in the
        // ticked set because its two clicks cancel out.
        assertStored(stored, expected, "Eggs", "Stove");
    }
}
