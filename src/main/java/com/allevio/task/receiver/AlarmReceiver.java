/*
 * Turns a task-reminder broadcast into a notification with Done and Snooze buttons, and opens the
 * task when the notification body is tapped. The task id from the incoming intent is used as the
 * notification id and as the request code of all three pending intents. As a result, reminders for
 * different tasks stay separate, and a new reminder for the same task replaces the earlier one.
 * The Done and Snooze buttons send broadcasts that carry the task id back out.
 */
package com.allevio.task.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import androidx.core.content.res.ResourcesCompat;

import com.allevio.task.ui.activity.TaskViewActivity;
import com.allevio.tasks.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing "task_id" extra yields 0, which is then used as the notification id and
            // request code like any other id.
            int taskId = intent.getIntExtra("task_id", 0);
            String message = intent.getStringExtra("message");
            String category = intent.getStringExtra("category");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // This is an implicit intent identified only by its action; the Done branch of
            // NotificationActionReceiver checks for exactly this action string.
            Intent doneIntent = new Intent();
            doneIntent.setAction("com.allevio.task.TASK_DONE");
            doneIntent.putExtra("task_id", taskId);
            // With request code taskId and FLAG_UPDATE_CURRENT, a second reminder for the same
            // task reuses this PendingIntent and refreshes its extras. Done and Snooze share the
            // request code but differ in action, so they remain two separate PendingIntents.
            PendingIntent donePendingIntent = PendingIntent.getBroadcast(context, taskId, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent snoozeIntent = new Intent();
            snoozeIntent.setAction("com.allevio.task.TASK_SNOOZE");
            snoozeIntent.putExtra("task_id", taskId);
            PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, taskId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_task_notification_icon);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            builder.setLargeIcon(bitmap);
            builder.setContentTitle(message);
            builder.setContentText(category);
            builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
            builder.addAction(R.drawable.ic_done_white_24dp, context.getString(R.string.notification_done_text), donePendingIntent);
            builder.addAction(R.drawable.ic_snooze_white_24dp, context.getString(R.string.notification_snooze_text), snoozePendingIntent);

            builder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, context.getTheme()));
            builder.setSound(uri);
            Intent notificationIntent = new Intent(context, TaskViewActivity.class);
            notificationIntent.putExtra("category", category);
            // The activity receives the task id under the key "position", not "task_id".
            notificationIntent.putExtra("position", taskId);
            // CLEAR_TOP: if a TaskViewActivity is already in the task, the activities above it are
            // removed instead of stacking a new copy on top.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // One content intent per task, so each notification opens its own task
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, taskId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingNotificationIntent);
            // Auto-cancel only applies to taps on the body; the action buttons do not dismiss the
            // notification, so NotificationActionReceiver cancels it by the same id.
            builder.setAutoCancel(true);
            // Notifying again with the same taskId replaces the shown notification rather than
            // adding a second one.
            notificationManager.notify(taskId, builder.build());

        }
    }
}
