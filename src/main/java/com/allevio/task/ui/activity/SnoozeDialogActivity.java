/*
 * Shows a list of snooze lengths for the task named by the task_id extra and reschedules that
 * task's alarm. onCreate loads the task and shows the dialog with this activity as item, cancel
 * and dismiss listener. Picking an option reschedules the alarm through alarmSchedule, and any
 * cancel or dismiss finishes the activity.
 */
package com.allevio.task.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.receiver.AlarmReceiver;
import com.allevio.tasks.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SnoozeDialogActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, DialogInterface.OnClickListener {


    /**
     * The order matches the which index handled in onClick.
     */
    private String[] snoozeOptions = new String[]{"10 minutes", "20 minutes",
            "30 minutes", "1 hour", "1 day"};
    private AlertDialog dialog;
    private TaskModel task;

    /**
     * Builds the same broadcast as NewTaskActivity, with the category rebuilt from the stored
     * quadrant; the task id request code with FLAG_CANCEL_CURRENT replaces the pending alarm for
     * this task.
     */
    private void alarmSchedule(Calendar calendar) {
        Intent myIntent = new Intent(this, AlarmReceiver.class);
        myIntent.putExtra("message", task.getTitle());
        myIntent.putExtra("category",priorityToCategory(task.getQuadrant()));
        myIntent.putExtra("task_id", task.getTaskId());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, task.getTaskId(), myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The isFinishing check keeps a second finish from running when onDismiss follows.
        if (!isFinishing()) finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // A task not found by id gets no alarm, and dismissing the dialog closes the activity.
        if (task == null) {
            dialog.dismiss();
            return;
        }

        // The due date is parsed with this pattern in the default locale; a stored string in any
        // other format counts as now.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        Date date = null;
        // An empty stored due date schedules nothing.
        if (!TextUtils.isEmpty(task.getDueDate())) {
            try {
                date = sdf.parse(task.getDueDate());
            } catch (ParseException e) {
                date = new Date();
            }
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Math.max(date.getTime(), System.currentTimeMillis())));
                // The snooze counts from the stored due time, or from now once that time has
                // passed. For example, a task due at 9:00 snoozed by 20 minutes at 8:55 rings at
                // 9:20, and snoozed at 9:05 it rings at 9:25.
                switch (which) {
                    case 0:
                        calendar.add(Calendar.MINUTE, 10);
                        break;
                    case 1:
                        calendar.add(Calendar.MINUTE, 20);
                        break;
                    case 2:
                        calendar.add(Calendar.MINUTE, 30);
                        break;
                    case 3:
                        calendar.add(Calendar.HOUR, 1);
                        break;
                    case 4:
                        calendar.add(Calendar.DATE, 1);
                        break;
                }
                alarmSchedule(calendar);
            }
        }
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays -1 when the intent or the extra is missing.
        int taskId = -1;
        if (getIntent() != null) {
            taskId = getIntent().getIntExtra("task_id", -1);
        }
        if (taskId == -1) {
            finish();
        }
        task = TaskDao.getInstance().getTaskById(taskId);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.snooze_dialog_title);
        b.setOnCancelListener(this);
        b.setOnDismissListener(this);
        b.setItems(snoozeOptions, this);
        dialog = b.create();
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!isFinishing()) finish();
    }

    /**
     * Reverses the quadrant numbers 1 to 4 set in NewTaskActivity; any other value gives an empty
     * string.
     */
    private String priorityToCategory(int priority){
        switch (priority){
            case 1:
                return "ImportantUrgent";

            case 2:
                return "ImportantNotUrgent";

            case 3:
                return "NotImportantUrgent";

            case 4:
                return "NotImportantNotUrgent";

            default:
                return "";
        }
    }
}
