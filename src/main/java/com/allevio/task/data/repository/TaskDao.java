/*
 * Singleton data-access layer for the SQLite "task" table: it supplies the table's create and
 * migration SQL, reads rows into TaskModel objects, and inserts, updates, reorders and deletes
 * tasks. Writes go through TaskDatabase, keep checklist rows in step through CheckListTable, and
 * then call updateWidget so a configured widget reloads. The task_order column holds a position
 * within each category: insertTask and changeCategory append through getNextTaskOrder, moveTask
 * shifts neighbours, and renumberTaskOrder rewrites whole sequences. cursorToTask and
 * getNextTaskOrder read columns by index, so they depend on the column order in getCreateTableSql.
 */
package com.allevio.task.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.allevio.task.TaskApplication;
import com.allevio.task.appwidget.TaskListWidgetProvider;
import com.allevio.task.data.TaskDatabase;
import com.allevio.task.model.TaskModel;
import com.allevio.task.util.prefs.PrefsManager;

import java.util.ArrayList;
import java.util.List;

public class TaskDao extends BaseTable {

    /**
     * Lazily created shared instance; getInstance assigns it under the class lock.
     */
    private static volatile TaskDao instance;

    private TaskDao() {
    }

    public static synchronized TaskDao getInstance() {
        if (instance == null) {
            instance = new TaskDao();
        }
        return instance;
    }

    /**
     * A stored list id of -1 (the default) means no widget is set up, so no broadcast is sent;
     * otherwise the widget for that list is told to refresh after every write in this class.
     */
    private void updateWidget() {
        int listId = PrefsManager.getInstance().getInt("widget_category_list", -1);
        if (listId != -1) {
            Context context = TaskApplication.getInstance();
            Intent refreshIntent = TaskListWidgetProvider.getRefreshIntent(context, listId);
            context.sendBroadcast(refreshIntent);
        }
    }

    /**
     * Uses the database handed in rather than TaskDatabase. For each category 1 to 4, completed
     * tasks are numbered first from 1, then open tasks continue from the same counter. For
     * example, 2 completed and 3 open tasks get 1, 2 and then 3, 4, 5. Neither query has an ORDER
     * BY, so the numbering follows the order in which SQLite returns rows.
     */
    public void renumberTaskOrder(SQLiteDatabase database) {
        int[] categories = {1, 2, 3, 4};
        for (int category : categories) {
            int sequence = 1;
            String[] selectionArgs = {
                    String.valueOf(category),
                    String.valueOf(booleanToInt(true))
            };

            Cursor cursor = database.query(
                    "task",
                    null,
                    "category = ? AND isCompleted = ?",
                    selectionArgs,
                    null,
                    null,
                    null
            );

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // The projection is null, so column 0 is _id in the table layout.
                        String _id = cursor.getString(0);

                        String[] whereArgs = { _id };
                        ContentValues values = new ContentValues();
                        values.put("task_order", sequence);
                        if (database.update("task", values, "_id = ?", whereArgs) > 0) {
                            // The counter advances only when a row was actually written, keeping
                            // the numbers gapless.
                            sequence++;
                        }
                    }
                }
            } finally {
                closeCursor(cursor);
            }

            // The counter is not reset here, so open tasks are numbered after the completed ones
            // of the same category.
            selectionArgs = new String[]{
                    String.valueOf(category),
                    String.valueOf(booleanToInt(false))
            };

            cursor = database.query(
                    "task",
                    null,
                    "category = ? AND isCompleted = ?",
                    selectionArgs,
                    null,
                    null,
                    null
            );

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String _id = cursor.getString(0);

                        String[] whereArgs = { _id };
                        ContentValues values = new ContentValues();
                        values.put("task_order", sequence);
                        if (database.update("task", values, "_id = ?", whereArgs) > 0) {
                            sequence++;
                        }
                    }
                }
            } finally {
                closeCursor(cursor);
            }
        }
    }

    /**
     * Returns schema changes keyed 0 to 3. The createdAt default is fixed to the moment this
     * method runs, so existing rows all get that timestamp. Key 3 backfills completedAt for
     * already completed rows and needs the column added by key 2 to exist first.
     */
    public SparseArray<String> getAlterStatements() {
        SparseArray<String> migrations = new SparseArray<>();

        String addCreatedAtColumn = "ALTER TABLE task ADD COLUMN createdAt INTEGER DEFAULT " + System.currentTimeMillis() + ";";
        String addUpdatedAtColumn = "ALTER TABLE task ADD COLUMN updatedAt INTEGER DEFAULT 0;";
        String completedAtColumn = "ALTER TABLE task ADD COLUMN completedAt INTEGER DEFAULT 0";
        String completedAtUpdate = "UPDATE task SET completedAt = " + System.currentTimeMillis() + " WHERE isCompleted = 1;";

        migrations.put(0, addCreatedAtColumn);
        migrations.put(1, addUpdatedAtColumn);
        migrations.put(2, completedAtColumn);
        migrations.put(3, completedAtUpdate);

        return migrations;
    }

    /**
     * Adds task_order with default 0, so existing rows share order 0 until renumberTaskOrder
     * assigns distinct positions.
     */
    public SparseArray<String> getTaskOrderMigration() {
        SparseArray<String> migrations = new SparseArray<>();

        String addTaskOrderColumn = "ALTER TABLE task ADD COLUMN task_order INTEGER DEFAULT 0;";
        migrations.put(0, addTaskOrderColumn);

        return migrations;
    }

    /**
     * Returns null when no row has this id; otherwise builds the model, with its checklist, from
     * the first matching row.
     */
    public TaskModel getTaskById(int taskId) {
        String[] selectionArgs = {
                String.valueOf(taskId)
        };
        TaskModel task = null;

        Cursor cursor = TaskDatabase.getInstance().query(
                "task",
                null,
                "_id = ?",
                selectionArgs,
                null,
                null,
                null
        );

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                task = cursorToTask(cursor);
            }
        } finally {
            closeCursor(cursor);
        }

        return task;
    }

    /**
     * Maps category 1 to 4 to its open-task count, with 0 for a category missing from the Bundle.
     * Returns null when getTaskCounts does, that is, when the table has no rows.
     */
    public SparseIntArray getNotCompletedCounts() {
        Bundle taskCounts = getTaskCounts();
        if (taskCounts == null) {
            return null;
        }

        SparseIntArray notCompletedCounts = new SparseIntArray();
        notCompletedCounts.put(1, taskCounts.getInt("iu_not_completed", 0));
        notCompletedCounts.put(2, taskCounts.getInt("inu_not_completed", 0));
        notCompletedCounts.put(3, taskCounts.getInt("niu_not_completed", 0));
        notCompletedCounts.put(4, taskCounts.getInt("ninu_not_completed", 0));

        return notCompletedCounts;
    }

    /**
     * A positive category filters by category and completion flag; zero or below returns every
     * task, open and completed, and ignores both arguments. Both results are ordered by
     * task_order, and the caller must close the cursor.
     */
    public Cursor queryTasks(int categoryId, boolean completed) {
        String[] selectionArgs = {
                String.valueOf(categoryId),
                String.valueOf(booleanToInt(completed))
        };

        if (categoryId > 0) {
            return TaskDatabase.getInstance().query(
                    "task",
                    null,
                    "category = ? AND isCompleted = ?",
                    selectionArgs,
                    null,
                    null,
                    "task_order"
            );
        }

        return TaskDatabase.getInstance().query(
                "task",
                null,
                null,
                null,
                null,
                null,
                "task_order"
        );
    }

    /**
     * Each cursor is sorted by task_order, so its last row holds the highest position; one more
     * than that is a candidate. The larger candidate wins. For example, open max 3 and completed
     * max 5 give 4 and 6, and the result is 6. An empty category leaves both at -1 and yields 1.
     */
    private int getNextTaskOrder(int categoryId) {
        int notCompletedLastOrder = -1;

        Cursor cursor = queryTasks(categoryId, false);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                notCompletedLastOrder = cursor.getInt(11) + 1;
            }
        } finally {
            closeCursor(cursor);
        }

        int completedLastOrder = -1;
        cursor = queryTasks(categoryId, true);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToLast();
                completedLastOrder = cursor.getInt(11) + 1;
            }
        } finally {
            closeCursor(cursor);
        }

        if (completedLastOrder < notCompletedLastOrder) {
            return notCompletedLastOrder;
        } else if (notCompletedLastOrder < completedLastOrder) {
            return completedLastOrder;
        }

        return 1;
    }

    /**
     * Overwrites every editable column from the model and stamps updatedAt with the current time.
     * task_order is not written, so a task whose quadrant changes here keeps its old position
     * number. Checklist items are upserted before the task row is updated.
     */
    public void updateTask(TaskModel taskModel) {
        String[] selectionArgs = {
                String.valueOf(taskModel.getTaskId())
        };
        ContentValues queryValues = new ContentValues();
        queryValues.put("message", taskModel.getTitle());
        queryValues.put("date", taskModel.getDueDate());
        queryValues.put("alarm", booleanToInt(taskModel.isAlarmSet()));
        queryValues.put("category", taskModel.getQuadrant());
        queryValues.put("isDueDateSet", booleanToInt(taskModel.isDueDateSet()));
        queryValues.put("isCompleted", booleanToInt(taskModel.isCompleted()));
        queryValues.put("checkListLabel", taskModel.getCheckListTitle());
        queryValues.put("createdAt", taskModel.getCreatedAt());
        queryValues.put("updatedAt", System.currentTimeMillis());
        queryValues.put("completedAt", taskModel.getCompletedAt());

        CheckListTable.getInstance().upsertItems(taskModel.getTaskId(), taskModel.getCheckList());
        TaskDatabase.getInstance().update("task", queryValues, "_id = ?", selectionArgs);
        updateWidget();
    }

    /**
     * Counts tasks per category and completion state in one grouped query. Returns null when the
     * table has no rows; otherwise pairs with no tasks are absent from the Bundle, and readers
     * fall back to a default.
     */
    public Bundle getTaskCounts() {
        Bundle bundleCounts = new Bundle();
        String query = "SELECT category, isCompleted, COUNT(*) AS NO_OF_TASK FROM task GROUP BY category, isCompleted";
        Cursor cursor = TaskDatabase.getInstance().rawQuery(query, null);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int categoryIndex = cursor.getColumnIndex("category");
                int completedIndex = cursor.getColumnIndex("isCompleted");
                int taskCountIndex = cursor.getColumnIndex("NO_OF_TASK");

                int category = cursor.getInt(categoryIndex);
                int completed = cursor.getInt(completedIndex);
                int taskCount = cursor.getInt(taskCountIndex);

                // Completed rows are shifted past the open ones so each category/state pair gets its own key
                if (intToBoolean(completed)) {
                    // isCompleted is 1 here, so the sum in the switch is category + 5. For
                    // example, category 3 completed gives 8, which is "niu_completed". Open rows
                    // give 1 to 4, so the two ranges never collide.
                    completed += 4;
                } else {
                    completed = 0;
                }

                // Sums with no case, such as a category outside 1 to 4, are skipped without a
                // Bundle entry.
                switch (category + completed) {
                    case 1:
                        bundleCounts.putInt("iu_not_completed", taskCount);
                        break;
                    case 2:
                        bundleCounts.putInt("inu_not_completed", taskCount);
                        break;
                    case 3:
                        bundleCounts.putInt("niu_not_completed", taskCount);
                        break;
                    case 4:
                        bundleCounts.putInt("ninu_not_completed", taskCount);
                        break;
                    case 6:
                        bundleCounts.putInt("iu_completed", taskCount);
                        break;
                    case 7:
                        bundleCounts.putInt("inu_completed", taskCount);
                        break;
                    case 8:
                        bundleCounts.putInt("niu_completed", taskCount);
                        break;
                    case 9:
                        bundleCounts.putInt("ninu_completed", taskCount);
                        break;
                }
            }
            closeCursor(cursor);
            return bundleCounts;
        }

        closeCursor(cursor);
        return null;
    }

    /**
     * The new row id from insertTask becomes the owner id of the checklist items, so the task must
     * be inserted before them.
     */
    public long saveTask(TaskModel data) {
        long taskId = insertTask(data);

        CheckListTable.getInstance().insertItems(taskId, data.getCheckList());
        updateWidget();

        return taskId;
    }

    /**
     * Returns models in task_order; a quadrant of zero or below lists all tasks regardless of the
     * completed flag.
     */
    public List<TaskModel> getTaskList(int quadrant, boolean completed) {
        List<TaskModel> taskList = new ArrayList<>();

        Cursor cursor = queryTasks(quadrant, completed);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    TaskModel model = cursorToTask(cursor);
                    taskList.add(model);
                }
            }
        } finally {
            closeCursor(cursor);
        }

        return taskList;
    }

    /**
     * Does nothing if either id has no row. Moving up, with dragged at 5 and target at 2, the rows
     * at 2 to 4 shift to 3 to 5 and the dragged task takes 2. Moving down, with dragged at 2 and
     * target at 5, the rows at 3 to 5 shift to 2 to 4 and the dragged task takes 5. Both shifts
     * exclude the dragged row's own position, and equal positions give an empty range and no
     * change.
     */
    public void moveTask(int draggedTaskId, int targetTaskId) {
        TaskModel draggedTask = getTaskById(draggedTaskId);
        TaskModel targetTask = getTaskById(targetTaskId);
        if (draggedTask != null && targetTask != null) {
            String shiftSql, placeSql;
            int quadrant = draggedTask.getQuadrant();
            // Both statements filter by the dragged task's category only, so completed and open
            // tasks of that category shift together.
            if (draggedTask.getSequence() > targetTask.getSequence()) {
                int newSeq = targetTask.getSequence();
                shiftSql = "UPDATE task SET task_order = task_order + 1 " +
                        "WHERE category = " + quadrant +
                        " AND task_order BETWEEN " + targetTask.getSequence() +
                        " AND " + (draggedTask.getSequence() - 1);

                placeSql = "UPDATE task SET task_order = " + newSeq +
                        " WHERE _id = " + draggedTask.getTaskId() +
                        " AND category = " + quadrant;
            } else {
                int newSeq = targetTask.getSequence();

                shiftSql = "UPDATE task SET task_order = task_order - 1 " +
                        "WHERE category = " + quadrant +
                        " AND task_order BETWEEN " + (draggedTask.getSequence() + 1) +
                        " AND " + (targetTask.getSequence());
                placeSql = "UPDATE task SET task_order = " + newSeq +
                        " WHERE _id = " + draggedTask.getTaskId() +
                        " AND category = " + quadrant;
            }
            // The shift and the placement run in one transaction so the positions are never left
            // half updated.
            TaskDatabase.getInstance().getDatabase().beginTransaction();
            TaskDatabase.getInstance().getDatabase().execSQL(shiftSql);
            TaskDatabase.getInstance().getDatabase().execSQL(placeSql);
            TaskDatabase.getInstance().getDatabase().setTransactionSuccessful();
            TaskDatabase.getInstance().getDatabase().endTransaction();
            updateWidget();
        }
    }

    /**
     * Checklist rows owned by the task are deleted before the task row itself.
     */
    public void deleteTask(int id) {
        String[] selectionArgs = {
                String.valueOf(id)
        };

        CheckListTable.getInstance().deleteByTaskId(id);
        TaskDatabase.getInstance().delete("task", "_id = ?", selectionArgs);
        updateWidget();
    }

    /**
     * createdAt is set to now and the task is placed after the highest position in its quadrant;
     * updatedAt and completedAt take the column default 0. Checklist items are not stored here;
     * saveTask does that.
     */
    public long insertTask(TaskModel model) {
        ContentValues values = new ContentValues();
        values.put("message", model.getTitle());
        values.put("date", model.getDueDate());
        values.put("alarm", booleanToInt(model.isAlarmSet()));
        values.put("category", model.getQuadrant());
        values.put("isDueDateSet", booleanToInt(model.isDueDateSet()));
        values.put("isCompleted", booleanToInt(model.isCompleted()));
        values.put("checkListLabel", model.getCheckListTitle());
        values.put("createdAt", System.currentTimeMillis());
        values.put("task_order", getNextTaskOrder(model.getQuadrant()));

        return TaskDatabase.getInstance().insert("task", null, values);
    }

    /**
     * The position is computed in the destination category before the update, so the task lands at
     * its end; the old category keeps a gap where the task was.
     */
    public void changeCategory(int taskId, int category) {
        String[] selectionArgs = {
                String.valueOf(taskId)
        };
        ContentValues queryValues = new ContentValues();
        queryValues.put("category", category);
        queryValues.put("task_order", getNextTaskOrder(category));
        TaskDatabase.getInstance().update("task", queryValues, "_id = ?", selectionArgs);
        updateWidget();
    }

    /**
     * Completing stamps completedAt with now, and reopening resets it to 0; task_order is left as
     * it was.
     */
    public void setCompleted(int taskId, boolean completed) {
        String[] selectionArgs = {
                String.valueOf(taskId)
        };
        ContentValues queryValues = new ContentValues();
        queryValues.put("isCompleted", booleanToInt(completed));

        if (completed)
            queryValues.put("completedAt", System.currentTimeMillis());
        else
            queryValues.put("completedAt", 0);

        TaskDatabase.getInstance().update("task", queryValues, "_id = ?", selectionArgs);
        updateWidget();
    }

    /**
     * The caller must have moved the cursor onto a row; a closed cursor yields null. Indexes
     * follow the create statement: 3 is alarm and 4 is category, hence the out-of-order reads.
     * Each call also loads that task's checklist with a separate query.
     */
    private TaskModel cursorToTask(Cursor cursor) {
        if (cursor.isClosed()) {
            return null;
        }

        TaskModel taskModel = new TaskModel();
        taskModel.setTaskId(cursor.getInt(0));
        taskModel.setTitle(cursor.getString(1));
        taskModel.setDueDate(cursor.getString(2));
        taskModel.setQuadrant(cursor.getInt(4));
        taskModel.setAlarmSet(intToBoolean(cursor.getInt(3)));
        taskModel.setDueDateSet(intToBoolean(cursor.getInt(5)));
        taskModel.setCompleted(intToBoolean(cursor.getInt(6)));
        taskModel.setCheckListTitle(cursor.getString(7));
        taskModel.setCreatedAt(cursor.getLong(8));
        taskModel.setUpdatedAt(cursor.getLong(9));
        taskModel.setCompletedAt(cursor.getLong(10));
        taskModel.setSequence(cursor.getInt(11));
        taskModel.setCheckList(CheckListTable.getInstance().getItemsForTask(taskModel.getTaskId()));
        return taskModel;
    }

    /**
     * Null or empty input returns without touching the database. One "?" per id is generated, and
     * the string ids bind to both the checklist delete and the task delete.
     */
    public void deleteTasks(ArrayList<TaskModel> taskModels) {
        if (taskModels == null || taskModels.size() == 0) {
            return;
        }

        String[] taskIds = new String[taskModels.size()];
        for (int i = 0; i < taskModels.size(); i++) {
            taskIds[i] = String.valueOf(taskModels.get(i).getTaskId());
        }

        CheckListTable.getInstance().deleteByTaskIds(taskIds);

        String taskPlaceholder = buildPlaceholders(taskIds.length);
        String where = "_id IN (" + taskPlaceholder + ")";
        TaskDatabase.getInstance().delete("task", where, taskIds);
        updateWidget();
    }

    /**
     * IF NOT EXISTS makes repeated execution harmless. The column order here fixes the indexes
     * used by cursorToTask and the index 11 read as task_order in getNextTaskOrder.
     */
    public String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS task (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT,date TEXT,alarm TEXT,category INTEGER,isDueDateSet INTEGER DEFAULT 0,isCompleted INTEGER DEFAULT 0, checkListLabel TEXT DEFAULT Checklist, createdAt INTEGER DEFAULT 0, updatedAt INTEGER DEFAULT 0, completedAt INTEGER DEFAULT 0, task_order INTEGER);";
    }
}
