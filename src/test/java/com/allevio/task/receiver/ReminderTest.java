/*
 * Drives a task reminder from end to end. ring creates "Pay rent" in NewTaskActivity with the
 * ImportantUrgent extra and keeps the date and time pickers at their defaults. Saving sets one
 * alarm aimed at AlarmReceiver, and sending that alarm posts a notification with Done and Snooze
 * actions. The tests follow the content intent into TaskViewActivity, press Done to complete the
 * task, and press Snooze to reach SnoozeDialogActivity, whose five choices each replace the alarm.
 * ring records dueAt, which the snooze test uses as the base for its expected times, so ring must
 * run first in each test.
 */
package com.allevio.task.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.ui.activity.NewTaskActivity;
import com.allevio.task.ui.activity.SnoozeDialogActivity;
import com.allevio.task.ui.activity.TaskViewActivity;
import com.allevio.task.util.DateUtils;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Trigger time of the first reminder alarm, set by ring.
     */
    private long dueAt;

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates "Pay rent" in NewTaskActivity with the default due time, then lets its alarm ring. */
    private Notification ring() throws Exception {
        NewTaskActivity activity = Robolectric.buildActivity(NewTaskActivity.class,
                new Intent(context, NewTaskActivity.class).putExtra("category", "ImportantUrgent")).setup().get();
        ((EditText) activity.findViewById(R.id.new_task_message)).setText("Pay rent");
        // The date picker opens first, and accepting it opens the time picker.
        activity.findViewById(R.id.new_task_date_layout).performClick();
        idle();
        for (int picker = 0; picker < 2; picker++) { // date, then time: keep the defaults
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        activity.findViewById(R.id.save_button).performClick();
        ScheduledAlarm alarm = reminder();
        // The trigger time of the alarm set on save is taken as the task's due time.
        dueAt = alarm.triggerAtTime;
        return fire(alarm);
    }

    /** The one alarm set for AlarmReceiver (the app also keeps its daily-notification alarms). */
    private ScheduledAlarm reminder() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms are kept only if their saved intent targets AlarmReceiver, which leaves out
            // the daily greeting alarms. Exactly one must remain, so each reschedule has to
            // replace the earlier alarm.
            if (new ComponentName(context, AlarmReceiver.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) {
                found.add(alarm);
            }
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    private Notification fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
        // Exactly one notification must be showing after the alarm rings.
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Opens the snooze dialog as the notification's action does and picks a choice. */
    private static void snooze(Intent snooze, int choice) {
        // setup runs the activity far enough to show its dialog, whose list holds the snooze
        // choices.
        Robolectric.buildActivity(SnoozeDialogActivity.class, snooze).setup();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Arguments are the row view, its position and its id; position and id are the same here.
        list.performItemClick(list.getChildAt(choice), choice, choice);
        idle();
    }

    private static int taskId() {
        // The ImportantUrgent task is read back from category 1, where it is the only open task.
        return TaskDao.getInstance().getTaskList(1, false).get(0).getTaskId();
    }

    @Test
    public void alarmPostsNotificationThatOpensTheTask() throws Exception {
        Notification notification = ring();

        assertEquals("Pay rent", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ImportantUrgent", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.notification_done_text), notification.actions[0].title.toString());
        assertEquals(context.getString(R.string.notification_snooze_text), notification.actions[1].title.toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskViewActivity.class.getName(), open.getComponent().getClassName());
        TaskViewActivity view = Robolectric.buildActivity(TaskViewActivity.class, open).setup().get();
        assertEquals("Pay rent", ((TextView) view.findViewById(R.id.task_view_message)).getText().toString());
    }

    @Test
    public void doneCompletesTheTaskAndClearsTheNotification() throws Exception {
        Notification notification = ring();
        int id = taskId();

        // Action 0 is Done.
        notification.actions[0].actionIntent.send();
        idle();

        assertEquals(0, shadowOf(notifications).size());
        // The same id now appears among completed tasks in category 1.
        assertEquals(id, TaskDao.getInstance().getTaskList(1, true).get(0).getTaskId());
        assertTrue(TaskDao.getInstance().getTaskList(1, false).isEmpty());
    }

    @Test
    public void snoozeChoicesRingThatLongAfterTheDueTime() throws Exception {
        Notification notification = ring();
        notification.actions[1].actionIntent.send();
        idle();
        // Pressing Snooze clears the notification before the dialog opens.
        assertEquals(0, shadowOf(notifications).size());
        Intent snooze = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SnoozeDialogActivity.class.getName(), snooze.getComponent().getClassName());
        assertEquals(taskId(), snooze.getIntExtra("task_id", -1));

        // Choices 0 to 4 add 10, 20 and 30 minutes, one hour and one day. For a due time of
        // 09:15:42, choice 1 expects 09:35:00.
        int[] fields = {Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE, Calendar.HOUR, Calendar.DATE};
        int[] amounts = {10, 20, 30, 1, 1};
        ScheduledAlarm alarm = null;
        for (int i = 0; i < 5; i++) {
            snooze(snooze, i);
            // Each expected time is built from dueAt with seconds cleared, not from the previous
            // snooze, so the choices do not add up across the loop.
            Calendar expected = Calendar.getInstance();
            expected.setTimeInMillis(dueAt);
            expected.set(Calendar.SECOND, 0);
            expected.set(Calendar.MILLISECOND, 0);
            expected.add(fields[i], amounts[i]);
            // reminder asserts a single AlarmReceiver alarm, so each choice replaced the one
            // before.
            alarm = reminder();
            assertEquals("choice " + i, expected.getTimeInMillis(), alarm.triggerAtTime);
        }

        // Snoozed once the due time has passed, the 10 minutes count from now.
        TaskModel task = TaskDao.getInstance().getTaskById(taskId());
        // Moving the due date back one day puts it in the past.
        task.setDueDate(DateUtils.formatDate(new Date(dueAt - 24 * 3_600_000L)));
        TaskDao.getInstance().updateTask(task);
        long before = System.currentTimeMillis();
        snooze(snooze, 0);
        alarm = reminder();
        // The trigger must fall 10 minutes after a moment between the two clock reads taken around
        // the snooze.
        assertTrue(alarm.triggerAtTime >= before + 600_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 600_000);
        // The snoozed alarm posts the same title and category text as the first reminder.
        Notification again = fire(alarm);
        assertEquals("Pay rent", again.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ImportantUrgent", again.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
