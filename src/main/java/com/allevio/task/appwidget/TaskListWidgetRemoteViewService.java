/*
 * Supplies the rows of the widget's task list. Each factory keeps a cached list that
 * onDataSetChanged reloads from TaskDao for the category stored in preferences, and getViewAt
 * turns each task into a row whose tap opens the task view. While it is alive, the factory listens
 * for UPDATE_TASK_CATEGORY_TYPE and answers with a refresh broadcast to the provider, which marks
 * the data changed and so triggers the reload.
 */
package com.allevio.task.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.ui.TaskStackBuilderProxyActivity;
import com.allevio.task.ui.activity.TaskViewActivity;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import java.util.ArrayList;
import java.util.List;

public class TaskListWidgetRemoteViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskListFactory(this.getApplicationContext());
    }

    private static class TaskListFactory implements RemoteViewsFactory {

        /**
         * Stays null until a load returns a list, and getCount reports 0 until then.
         */
        private ArrayList<TaskModel> items;
        private Context context = null;
        private int category = 1; //Category type

        /**
         * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while
         * the factory exists.
         */
        private BroadcastReceiver categoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                category = intent.getIntExtra("task_category", 1);
                // Passes the category on so the provider rebuilds every header and count for it.
                Intent refreshIntent = TaskListWidgetProvider.getRefreshIntent(context, category);
                context.sendBroadcast(refreshIntent);
            }
        };

        TaskListFactory(Context ctxt) {
            context = ctxt;
        }

        @Override
        public int getCount() {
            return (items != null ? items.size() : 0);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which matches hasStableIds returning false.
            return (0);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(),
                    R.layout.task_list_item_widget);

            // Only reached for positions below getCount, so items is non-null here.
            TaskModel item = items.get(position);

            row.setTextViewText(R.id.task_message_text, item.getTitle());


            Intent fillInIntent = new Intent(context, TaskViewActivity.class)
                    .putExtra("category", item.getQuadrantLabel())
                    .putExtra("position", item.getTaskId());
            // The fill-in intent is merged into the template PendingIntent set by the provider.
            row.setOnClickFillInIntent(R.id.task_message_text,
                    TaskStackBuilderProxyActivity.withIntents(new Intent[]{fillInIntent}));
            return (row);
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return (null);
        }

        @Override
        public int getViewTypeCount() {
            return (1);
        }

        @Override
        public void onCreate() {
            context.registerReceiver(categoryReceiver, new IntentFilter(
                    "com.allevio.task.appwidget.UPDATE_TASK_CATEGORY_TYPE"));

        }

        @Override
        public void onDataSetChanged() {
            loadItems();
        }

        @Override
        public boolean hasStableIds() {
            return (false);
        }

        @Override
        public void onDestroy() {
            context.unregisterReceiver(categoryReceiver);
        }

        private void loadItems() {
            // Reads preferences, so the value the receiver stored in category is replaced by the
            // one the provider saved before broadcasting.
            category = PrefsManager.getInstance().getInt("widget_category_list", 1);

            List<TaskModel> itemsList = TaskDao.getInstance().getTaskList(category, false);
            // A null result keeps the previous rows instead of clearing them.
            if (itemsList != null) {
                if (items == null) {
                    items = new ArrayList<>();
                } else {
                    items.clear();
                }
                for (int i = 0; i < itemsList.size(); i++) {
                    items.add(itemsList.get(i));
                }
            }
        }
    }
}
