/*
 * Shows task cards for one quadrant and turns swipes into delayed, undoable completion or
 * deletion. A swipe records a pending action keyed by task id and rebinds the card, which then
 * shows an undo label and posts a runnable on a Handler. After two seconds that runnable calls
 * finalizeTask, which writes the change through TaskDao, cancels any reminder alarm, logs the
 * action through TaskAnalytics and removes the card, unless undo first removed the runnable and
 * the action. Drags swap two cards and persist the new order by task id. cancelPendingUndo runs
 * before the list is replaced, so queued runnables never act on the new list.
 */
package com.allevio.task.ui.adapters;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.allevio.task.analytics.TaskAnalytics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.receiver.AlarmReceiver;
import com.allevio.task.ui.list.callback.ItemClickListener;
import com.allevio.task.ui.list.callback.ItemMoveListener;
import com.allevio.task.ui.list.callback.ItemSwipeListener;
import com.allevio.task.util.DateUtils;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskCardAdapter extends RecyclerView.Adapter<TaskCardAdapter.TaskViewHolder> implements ItemMoveListener {

    private List<TaskModel> tasks;
    /**
     * Maps a task id to its pending action (1 complete, 2 delete) while its undo label shows;
     * pendingRunnables maps the same id to the queued runnable so undo can cancel it.
     */
    private SparseArray<Integer> pendingActions = new SparseArray<>();
    private SparseArray<Runnable> pendingRunnables = new SparseArray<>();
    /**
     * Static, so every adapter instance shares one click listener and the latest setCallback call
     * wins.
     */
    private static ItemClickListener listener;
    private Handler handler;
    private Drawable reminderIcon, calendarIcon;
    private Context context;
    private int headerColor;
    private ItemSwipeListener dragListener;
    private TaskAnalytics analytics;

    public TaskCardAdapter(List<TaskModel> tasks, Context context, int quadrant, TaskAnalytics analytics) {
        // The list is copied, so later changes to the caller's list don't reach the adapter. The
        // Handler is bound to the constructing thread's looper, which is where the delayed
        // finalize runnables run.
        this.tasks = new ArrayList<>(tasks);
        this.context = context;
        this.analytics = analytics;
        applyQuadrantResources(context, quadrant);
        handler = new Handler();
    }

    public void cancelPendingUndo() {
        if (pendingRunnables.size() > 0) {
            // Passing a null token removes every callback and message posted to this handler,
            // which drops all pending finalize runnables at once.
            handler.removeCallbacksAndMessages(null);
            pendingRunnables.clear();
        }
        if (pendingActions.size() > 0) {
            pendingActions.clear();
        }
    }

    public TaskModel getTask(int position) {
        return tasks.get(position);
    }

    /**
     * position is the task's index when the runnable fires, so it is the card's current position.
     * Action 1 passes !isCompleted to setCompleted, and only a task that was not completed gets its
     * alarm cancelled and its completion logged. Action 2 deletes the task, cancels the alarm and
     * logs the deletion. In every case both map entries are dropped and the card is removed.
     */
    private void finalizeTask(int position) {
        TaskModel model = tasks.get(position);
        int actionRequested = pendingActions.get(model.getTaskId());
        if (actionRequested == 1) {
            TaskDao.getInstance().setCompleted(model.getTaskId(), !model.isCompleted());
            if (!model.isCompleted()) {
                if (model.isAlarmSet() || model.isDueDateSet())
                    cancelAlarm(model);

                analytics.logTaskCompleted(model, "quadrant_detail_screen");
            }
        } else if (actionRequested == 2) {
            TaskDao.getInstance().deleteTask(model.getTaskId());
            if (model.isAlarmSet() || model.isDueDateSet())
                cancelAlarm(model);

            analytics.logTaskDeleted(model);
        }
        pendingActions.remove(model.getTaskId());
        pendingRunnables.remove(model.getTaskId());
        tasks.remove(position);
        notifyItemRemoved(position);
    }

    public ArrayList<TaskModel> drainTasks() {
        // Drops pending swipe actions, so their runnables can't finalize cards of the emptied
        // list, hands back a copy of the current cards, then empties the adapter.
        cancelPendingUndo();
        ArrayList<TaskModel> drained = new ArrayList<>(tasks);
        tasks.clear();
        notifyDataSetChanged();
        return drained;
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView titleText, dateTimeText, undoText;
        private ImageView calendarIcon, alarmIcon;
        private LinearLayout detailContainer;

        public TaskViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.msg_lable);
            alarmIcon = (ImageView) view.findViewById(R.id.card_view_alarm);
            calendarIcon = (ImageView) view.findViewById(R.id.card_view_calendar);
            dateTimeText = (TextView) view.findViewById(R.id.date_and_time);
            detailContainer = (LinearLayout) view.findViewById(R.id.task_detail_container);
            undoText = (TextView) view.findViewById(R.id.undo_text);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks report getAdapterPosition, so the listener gets the card's current position;
            // with no listener set, clicks do nothing.
            if(null != listener)
               listener.onItemClick(view, getAdapterPosition());
        }
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_view_row, viewGroup, false);

        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TaskViewHolder holder, int position) {

        final TaskModel task = tasks.get(position);

        holder.titleText.setText(task.getTitle());
        holder.dateTimeText.setTextColor(headerColor);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press starts a drag through dragListener but is blocked while any undo
                // runnable is pending; returning false lets normal long-click handling go on.
                if(pendingRunnables.size() > 0) return false;
                if(dragListener != null)
                    dragListener.onStartDrag(holder);
                return false;
            }
        });
        // Cleared first so a recycled view never keeps the previous task's text. Tasks with a due
        // date show its text, and those with an alarm replace it with the formatted date, in
        // 24-hour form only when the time_format preference is 24 (default 12).
        holder.dateTimeText.setText(null);

        if (task.isDueDateSet()) {
            holder.dateTimeText.setText(task.getDueDate());
        }
        holder.calendarIcon.setVisibility(View.VISIBLE);
        holder.calendarIcon.setImageDrawable(calendarIcon);
        if(task.isAlarmSet()){
            boolean is24Hours = PrefsManager.getInstance().getInt("time_format", 12) == 24;
            String dateTimeString =
                    DateUtils.convertDateString(task.getDueDate(), is24Hours);
            holder.dateTimeText.setText(dateTimeString);
            holder.alarmIcon.setVisibility(View.VISIBLE);
            holder.alarmIcon.setImageDrawable(reminderIcon);
        }else {
            holder.alarmIcon.setVisibility(View.GONE);
        }
        // -1 means no pending action; otherwise the card shows only the undo label, and this bind
        // posts a finalize runnable.
        int pendingAction = pendingActions.get(task.getTaskId(), -1);
        if(pendingAction != -1){
            holder.undoText.setVisibility(View.VISIBLE);
            holder.detailContainer.setVisibility(View.GONE);
            holder.undoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo cancels the runnable, clears both map entries and rebinds the card so
                    // its details come back.
                    int position = holder.getAdapterPosition();
                    Runnable pending = pendingRunnables.get(task.getTaskId());
                    holder.undoText.setOnClickListener(null);
                    handler.removeCallbacks(pending);
                    pendingRunnables.remove(task.getTaskId());
                    pendingActions.remove(task.getTaskId());
                    notifyItemChanged(position);
                }
            });
            // Apply the pending action unless it is undone within two seconds
            Runnable pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    holder.undoText.setOnClickListener(null);
                    // The task's index is read when the runnable fires, two seconds later, so
                    // moves in between are accounted for, and a recycled holder can't point at
                    // another task.
                    finalizeTask(tasks.indexOf(task));
                }
            };
            // A rebind replaces the runnable an earlier bind of this task posted, so only one
            // stays queued and undo can cancel it.
            handler.removeCallbacks(pendingRunnables.get(task.getTaskId()));
            handler.postDelayed(pendingRunnable, 2000);

            // SparseArray.append replaces an existing entry for the same id, so only one runnable
            // per task is stored.
            pendingRunnables.append(task.getTaskId(), pendingRunnable);
        }else {
            holder.undoText.setVisibility(View.GONE);
            holder.detailContainer.setVisibility(View.VISIBLE);
            holder.undoText.setOnClickListener(null);
        }
    }

    private void persistOrder(int src, int dest) {
        // Receives task ids, not positions, as onItemMoved passes them.
        TaskDao.getInstance().moveTask(src, dest);
    }

    @Override
    public int getItemCount() {
        return tasks != null ? tasks.size() : 0;
    }

    /**
     * Pending undos are cancelled first, so their runnables can't finalize cards of the new list.
     * Unlike the constructor, this uses the given list directly, and a null list keeps the current
     * cards.
     */
    public void replaceTasks(List<TaskModel> tasks, int quadrant) {
        cancelPendingUndo();
        if (tasks != null) {
            this.tasks = tasks;
            applyQuadrantResources(context, quadrant);
            notifyDataSetChanged();
        }
    }

    public void setCallback(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setDragListener(ItemSwipeListener listener) {
        dragListener = listener;
    }

    @Override
    public void onItemMoved(int from, int to) {
        // For example, dragging from 2 to 3 swaps those two tasks, moves their views, then asks
        // TaskDao to reorder by the two task ids.
        int srcId = tasks.get(from).getTaskId();
        int destId = tasks.get(to).getTaskId();
        Collections.swap(tasks, from, to);
        notifyItemMoved(from, to);
        persistOrder(srcId, destId);
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position, int direction) {
        // position is the swiped card and direction picks the action. A card that already has a
        // pending action keeps it, so a second swipe changes nothing.
        if(!(viewHolder instanceof TaskViewHolder))
            return;
        // 1 marks the task for completion, 2 for deletion
        int pendingAction = 0;
        // END gives completion and START gives deletion; any other direction stores 0, which
        // finalizeTask treats as neither action but still uses to remove the card.
        if (direction == ItemTouchHelper.END) {
            pendingAction = 1;
        }else if(direction == ItemTouchHelper.START){
            pendingAction = 2;
        }
        if(pendingActions.get(tasks.get(position).getTaskId(), null) == null) {
            pendingActions.append(tasks.get(position).getTaskId(), pendingAction);
            // Rebinding is what shows the undo label and posts the two-second runnable.
            notifyItemChanged(position);
        }
    }

    private void applyQuadrantResources(Context context, int quadrant) {
        // Quadrants 1 to 4 each load their own reminder icon, calendar icon and date color from
        // the context's theme; any other value keeps the previous resources.
        switch (quadrant) {
            case 1:
                reminderIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_reminder_iu, context.getTheme());
                calendarIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_calender_iu, context.getTheme());
                headerColor = ResourcesCompat.getColor(context.getResources(), R.color.iu_head, context.getTheme());
                break;
            case 2:
                reminderIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_reminder_inu, context.getTheme());
                calendarIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_calender_inu, context.getTheme());
                headerColor = ResourcesCompat.getColor(context.getResources(), R.color.inu_head, context.getTheme());
                break;
            case 3:
                reminderIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_reminder_niu, context.getTheme());
                calendarIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_calender_niu, context.getTheme());
                headerColor = ResourcesCompat.getColor(context.getResources(), R.color.niu_head, context.getTheme());
                break;
            case 4:
                reminderIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_reminder_ninu, context.getTheme());
                calendarIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_calender_ninu, context.getTheme());
                headerColor = ResourcesCompat.getColor(context.getResources(), R.color.ninu_head, context.getTheme());
                break;
        }
    }

    private void cancelAlarm(TaskModel task) {
        // Builds a broadcast PendingIntent for AlarmReceiver with the task id as request code, so
        // it matches an alarm set with the same receiver and id, and AlarmManager cancels that
        // alarm.
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.getTaskId(), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
