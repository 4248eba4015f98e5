/*
 * Handles the Done and Snooze buttons of task reminder notifications. Done marks the task
 * complete, logs the completion with the source "notification", and removes the notification.
 * Snooze removes the notification, collapses the system dialogs, and opens a snooze dialog for the
 * same task.
 */
package com.allevio.task.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allevio.task.analytics.TaskAnalytics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.ui.activity.SnoozeDialogActivity;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int taskId = intent.getIntExtra("task_id",0);
            if(action.equals("com.allevio.task.TASK_DONE")){
                // Only ids above 0 touch storage and analytics, since 0 is the default for a
                // missing extra; the notification is cancelled either way.
                if(taskId > 0){
                    TaskDao.getInstance().setCompleted(taskId,true);
                    TaskModel task = TaskDao.getInstance().getTaskById(taskId);
                    TaskAnalytics.getInstance(context).logTaskCompleted(task,"notification");
                }

                notificationManager.cancel(taskId);
            }else if(action.equals("com.allevio.task.TASK_SNOOZE")){
                notificationManager.cancel(taskId);
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the snooze
                // dialog is visible right away.
                Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeIntent);
                Intent snoozeIntent = new Intent(context,SnoozeDialogActivity.class);
                snoozeIntent.putExtra("task_id",taskId);
                // NEW_TASK is required because a receiver's context is not an activity.
                snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(snoozeIntent);

            }
        }
    }
}
