/*
 * Sends Firebase Analytics events for task lifecycle changes, home-screen widget changes, the
 * task-count summary and the about-app list, through one lazily created instance. Per-task events
 * start from buildTaskBundle and then add the timestamps that suit each event; a null task means
 * nothing is logged. The created and updated events can also send a checklist_info event, which
 * nests the finished task bundle under "task" after the task event has been logged.
 */
package com.allevio.task.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;

import java.util.Calendar;

public final class TaskAnalytics {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static TaskAnalytics instance;
    private FirebaseAnalytics analytics;

    private TaskAnalytics(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The Context only matters on the first call; later calls return the cached instance and
     * ignore their argument.
     */
    public static TaskAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new TaskAnalytics(context);
        }
        return instance;
    }

    public void logTaskInfo() {
        // The counts bundle comes from TaskDao and gets created_on added to it in place; if it is
        // null, no task_info event is sent.
        Bundle bundle = TaskDao.getInstance().getTaskCounts();
        if (bundle != null) {
            bundle.putLong("created_on", System.currentTimeMillis());
            analytics.logEvent("task_info", bundle);
        }
    }

    public void logWidgetAdded() {
        Bundle bundle = new Bundle();
        // Widget events carry only a time stamp, taken from the current clock: created_on when a
        // widget is added, deleted_on when it is removed.
        bundle.putLong("created_on", Calendar.getInstance().getTimeInMillis());
        analytics.logEvent("widget_added", bundle);
    }

    public void logWidgetRemoved() {
        Bundle bundle = new Bundle();
        bundle.putLong("deleted_on", Calendar.getInstance().getTimeInMillis());
        analytics.logEvent("widget_remove", bundle);
    }

    /**
     * Shared base for per-task events: category from the quadrant, then two flags filled from
     * isAlarmSet and isDueDateSet under the keys shown, and checklist details. Returns null for a
     * null task, which makes each caller skip its event.
     */
    private Bundle buildTaskBundle(TaskModel taskModel) {
        if (taskModel == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("category", taskModel.getQuadrant());
        bundle.putBoolean("alarm_enabled", taskModel.isAlarmSet());
        bundle.putBoolean("due_date_enabled", taskModel.isDueDateSet());

        // checklist_size is present only when the list has at least one item, so a null or empty
        // list yields checklist_added false and no size key at all.
        if (taskModel.getCheckList() != null && taskModel.getCheckList().size() > 0) {
            bundle.putBoolean("checklist_added", true);
            bundle.putInt("checklist_size", taskModel.getCheckList().size());
        } else {
            bundle.putBoolean("checklist_added", false);
        }

        return bundle;
    }

    /**
     * The caller's checkListBundle is changed in place: it gains the task bundle and an origin tag
     * of task_created before it is logged as checklist_info.
     */
    public void logTaskCreated(TaskModel taskModel, Bundle checkListBundle) {
        Bundle bundle = buildTaskBundle(taskModel);
        if (bundle == null) {
            return;
        }

        bundle.putLong("created_on", taskModel.getCreatedAt());

        analytics.logEvent("task_created", bundle);

        if (checkListBundle != null) {
            // The nested bundle is the same object that was just logged as task_created, so it
            // already includes created_on.
            checkListBundle.putBundle("task", bundle);
            checkListBundle.putString("checklist_from", "task_created");
            analytics.logEvent("checklist_info", checkListBundle);
        }
    }

    public void logTaskViewed(TaskModel taskModel) {
        Bundle bundle = buildTaskBundle(taskModel);
        if (bundle == null) {
            return;
        }

        // viewed_on comes from the current clock, while created_on and the other model timestamps
        // come from the task itself.
        bundle.putLong("viewed_on", System.currentTimeMillis());

        analytics.logEvent("task_viewed", bundle);
    }

    /**
     * Adds the edit and completion times as well as the creation time; any checklist_info event
     * sent from here is tagged task_view, not task_created.
     */
    public void logTaskUpdated(TaskModel taskModel, Bundle checkListBundle) {
        Bundle bundle = buildTaskBundle(taskModel);
        if (bundle == null) {
            return;
        }

        bundle.putLong("created_on", taskModel.getCreatedAt());
        // edited_on carries getUpdatedAt here and in the moved, completed and deleted events;
        // changing one would leave the events inconsistent.
        bundle.putLong("edited_on", taskModel.getUpdatedAt());
        // completed_on is always written with whatever getCompletedAt returns, whether or not the
        // task is done.
        bundle.putLong("completed_on", taskModel.getCompletedAt());

        analytics.logEvent("task_updated", bundle);

        if (checkListBundle != null) {
            checkListBundle.putBundle("task", bundle);
            checkListBundle.putString("checklist_from", "task_view");
            analytics.logEvent("checklist_info", checkListBundle);
        }
    }

    public void logTaskMoved(TaskModel taskModel, int previousQuadrant) {
        Bundle bundle = buildTaskBundle(taskModel);
        if (bundle == null) {
            return;
        }

        // category still comes from the model's current quadrant, so a move from quadrant 1 to 3
        // logs previous_category 1 and category 3, provided the model was updated before this
        // call.
        bundle.putInt("previous_category", previousQuadrant);
        bundle.putLong("created_on", taskModel.getCreatedAt());
        bundle.putLong("edited_on", taskModel.getUpdatedAt());
        bundle.putLong("completed_on", taskModel.getCompletedAt());
        bundle.putLong("moved_on", System.currentTimeMillis());

        analytics.logEvent("task_moved", bundle);
    }

    public void logTaskCompleted(TaskModel taskModel, String completedFrom) {
        Bundle bundle = buildTaskBundle(taskModel);
        if (bundle == null) {
            return;
        }

        bundle.putLong("created_on", taskModel.getCreatedAt());
        bundle.putLong("edited_on", taskModel.getUpdatedAt());
        bundle.putLong("completed_on", taskModel.getCompletedAt());
        // completedFrom is stored exactly as passed, so the caller decides the label.
        bundle.putString("completed_from", completedFrom);

        analytics.logEvent("task_completed", bundle);
    }

    public void logTaskDeleted(TaskModel taskModel) {
        Bundle bundle = buildTaskBundle(taskModel);
        if (bundle == null) {
            return;
        }

        bundle.putLong("created_on", taskModel.getCreatedAt());
        bundle.putLong("edited_on", taskModel.getUpdatedAt());
        bundle.putLong("completed_on", taskModel.getCompletedAt());
        // deleted_on is the time of logging, because a deleted task has no model timestamp for it.
        bundle.putLong("deleted_on", System.currentTimeMillis());

        analytics.logEvent("task_deleted", bundle);
    }

    public void logAboutAppList() {
        Bundle bundle = new Bundle();
        bundle.putLong("created_on", Calendar.getInstance().getTimeInMillis());
        analytics.logEvent("about_app_list", bundle);
    }

}
