/*
 * Draws a home-screen widget that lists tasks from one of four categories (codes 1 to 4) and shows
 * each category's count of tasks not completed. All widget instances share one category stored in
 * preferences under widget_category_list: onEnabled sets it to 1, onDisabled to -1, and tapping a
 * count stores the tapped code and broadcasts UPDATE_TASK_CATEGORY_TYPE. The list factory answers
 * that broadcast with ACTION_REFRESH, and this provider then marks the list data stale and
 * rebuilds every widget's header, counts and tap targets through updateWidget.
 */
package com.allevio.task.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.allevio.task.analytics.TaskAnalytics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.ui.TaskStackBuilderProxyActivity;
import com.allevio.task.ui.activity.NewTaskActivity;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

public class TaskListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int len = appWidgetIds.length;
        for (int i = 0; i < len; i++) {
            final int appWidgetId = appWidgetIds[i];
            // Read for each widget but the same shared value each time, defaulting to 1 when
            // unset.
            final int taskCategory = PrefsManager.getInstance().getInt("widget_category_list", 1);
            updateWidget(context, appWidgetManager, appWidgetId, taskCategory);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.allevio.task.appwidget.ACTION_REFRESH".equals(action)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            ComponentName cn = new ComponentName(context, TaskListWidgetProvider.class);
            int[] widgetIds = mgr.getAppWidgetIds(cn);
            // Makes each widget's list factory run onDataSetChanged, which reloads rows for the
            // category in preferences.
            mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.task_list_view);

            // A missing extra falls back to category 1.
            int taskCategory = intent.getIntExtra("task_category", 1);
            // Every widget instance is rebuilt, so each gets the new counts and header.
            for (int widgetId : widgetIds) {
                updateWidget(context, mgr, widgetId, taskCategory);
            }
        } else if ("com.allevio.task.appwidget.ACTION_CHANGE_CATEGORY_TYPE".equals(action)) {
            int taskCategory = intent.getIntExtra("task_category", 1);
            // Stored before the broadcast so the factory's reload reads the new category from
            // preferences.
            PrefsManager.getInstance().putInt("widget_category_list", taskCategory);
            // No component is set; the list factory's receiver, registered at runtime, picks this
            // up.
            Intent updateIntent = new Intent("com.allevio.task.appwidget.UPDATE_TASK_CATEGORY_TYPE")
                    .putExtra("task_category", taskCategory);
            context.sendBroadcast(updateIntent);
        }

        // The base class routes the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Each time the first widget is placed, the category resets to 1.
        PrefsManager.getInstance().putInt("widget_category_list", 1);
        TaskAnalytics.getInstance(context).logWidgetAdded();
    }


    @Override
    public void onDisabled(Context context) {
        // The -1 sentinel stops TaskApplication from sending a refresh at startup.
        PrefsManager.getInstance().putInt("widget_category_list", -1);
        TaskAnalytics.getInstance(context).logWidgetRemoved();
    }

    /**
     * Builds a fresh RemoteViews for one widget and pushes it with updateAppWidget, so every call
     * sets the list adapter, counts, header and tap targets from scratch.
     */
    static void updateWidget(Context ctxt, AppWidgetManager mgr,
                             int appWidgetId, int category) {
        Intent intent = new Intent(ctxt.getApplicationContext(),
                TaskListWidgetRemoteViewService.class);

        RemoteViews widget = new RemoteViews(ctxt.getPackageName(),
                R.layout.task_list_widget);
        // The adapter intent carries no category; the factory reads the category from preferences
        // instead.
        widget.setRemoteAdapter(R.id.task_list_view, intent);

        Intent clickTemplate = TaskStackBuilderProxyActivity.createIntent(ctxt);
        // Row taps share this template, and each row adds its own fill-in intent to it.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctxt, 0, clickTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setPendingIntentTemplate(R.id.task_list_view, pendingIntent);

        SparseIntArray counts = TaskDao.getInstance().getNotCompletedCounts();
        // When counts is null, the four count labels and their tap targets are not set in this
        // update.
        if (counts != null) {

            // Counts are keyed by category code; a code with no entry shows 0.
            widget.setTextViewText(R.id.iu_text_view, String.valueOf(counts.get(1, 0)));
            widget.setTextViewText(R.id.inu_text_view, String.valueOf(counts.get(2, 0)));
            widget.setTextViewText(R.id.niu_text_view, String.valueOf(counts.get(3, 0)));
            widget.setTextViewText(R.id.ninu_text_view, String.valueOf(counts.get(4, 0)));

            widget.setOnClickPendingIntent(R.id.iu_text_view, getCategoryPendingIntent(ctxt, 1));
            widget.setOnClickPendingIntent(R.id.inu_text_view, getCategoryPendingIntent(ctxt, 2));
            widget.setOnClickPendingIntent(R.id.niu_text_view, getCategoryPendingIntent(ctxt, 3));
            widget.setOnClickPendingIntent(R.id.ninu_text_view, getCategoryPendingIntent(ctxt, 4));
        }

        String dbCategory = null;
        String title = null;
        int bgColor = 0;
        // Any other code leaves the title null, the header color 0 and the new-task category null.
        switch (category) {
            case 1:
                dbCategory = "ImportantUrgent";
                bgColor = ContextCompat.getColor(ctxt, R.color.iu_head);
                title = ctxt.getString(R.string.category__lbl__important_urgent);
                break;
            case 2:
                dbCategory = "ImportantNotUrgent";
                bgColor = ContextCompat.getColor(ctxt, R.color.inu_head);
                title = ctxt.getString(R.string.category__lbl__important_not_urgent);
                break;
            case 3:
                dbCategory = "NotImportantUrgent";
                bgColor = ContextCompat.getColor(ctxt, R.color.niu_head);
                title = ctxt.getString(R.string.category__lbl__not_important_urgent);
                break;
            case 4:
                dbCategory = "NotImportantNotUrgent";
                bgColor = ContextCompat.getColor(ctxt, R.color.ninu_head);
                title = ctxt.getString(R.string.category__lbl__not_important_not_urgent);
                break;
            default:
                break;

        }

        widget.setTextViewText(R.id.list_widget_header_title_text, title);
        widget.setInt(R.id.list_widget_header_container, "setBackgroundColor", bgColor);

        Intent newTaskIntent = new Intent(ctxt, NewTaskActivity.class)
                .putExtra("category", dbCategory);
        // Using the category as request code keeps one PendingIntent per category; example:
        // category 2 uses code 2 with the extra "ImportantNotUrgent".
        PendingIntent newTaskPendingIntent = PendingIntent.getActivity(ctxt,
                category, newTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        widget.setOnClickPendingIntent(R.id.list_widget_new_task_image_view, newTaskPendingIntent);

        mgr.updateAppWidget(appWidgetId, widget);
    }

    public static Intent getRefreshIntent(Context context, int category) {
        // The explicit component makes the refresh reach this provider's onReceive.
        return new Intent("com.allevio.task.appwidget.ACTION_REFRESH")
                .putExtra("task_category", category)
                .setComponent(new ComponentName(context, TaskListWidgetProvider.class));
    }

    public static PendingIntent getCategoryPendingIntent(Context context, int category) {
        Intent intent = new Intent("com.allevio.task.appwidget.ACTION_CHANGE_CATEGORY_TYPE")
                .putExtra("task_category", category)
                .setComponent(new ComponentName(context, TaskListWidgetProvider.class));
        // The intents differ only in extras, which PendingIntent matching ignores, so without
        // distinct request codes all four taps would share one PendingIntent whose extra was last
        // set to 4.
        return PendingIntent.getBroadcast(context, category, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
