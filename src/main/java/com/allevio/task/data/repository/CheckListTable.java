/*
 * Stores checklist items in the check_list table and links each to its task by task_id. All reads
 * and writes go through the TaskDatabase singleton, so they need initDatabase to have run first.
 * The database helper uses the create SQL and the version-11 migration statements. The
 * package-private methods let other repository classes insert, upsert, load and delete a task's
 * items.
 */
package com.allevio.task.data.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.allevio.task.data.TaskDatabase;
import com.allevio.task.model.CheckListModel;

import java.util.ArrayList;
import java.util.List;

public class CheckListTable extends BaseTable {

    private static volatile CheckListTable instance;

    private CheckListTable() {
    }

    public static synchronized CheckListTable getInstance() {
        if (instance == null) {
            instance = new CheckListTable();
        }
        return instance;
    }

    /*package*/ void insertItems(long taskId, List<CheckListModel> checkList) {
        if (checkList != null) {
            for (CheckListModel model : checkList) {
                ContentValues values = new ContentValues();
                values.put("checkListItem", model.getTitle());
                values.put("isDone",
                        booleanToInt(model.isChecked()));
                values.put("task_id", taskId);
                values.put("createdAt", System.currentTimeMillis());
                TaskDatabase.getInstance().insert("check_list", null, values);
            }
        }
    }

    public SparseArray<String> getMigrationSql() {
        SparseArray<String> sql = new SparseArray<>();
        // The default value is fixed when this string is built, so every existing row gets the
        // same createdAt, equal to the migration time.
        String addCreatedAtColumn = "ALTER TABLE check_list ADD COLUMN createdAt INTEGER DEFAULT " + System.currentTimeMillis() + ";";

        // Checked items get the migration time as their completion time, because no earlier value
        // exists.
        String completedAtUpdate = "UPDATE check_list SET completedAt = " + System.currentTimeMillis() + " WHERE isDone = 1;";

        // The keys set the run order: the completedAt column is added at key 2, before the UPDATE
        // at key 3 uses it. Adding the columns in the same order as the create SQL keeps
        // positional cursor reads valid for upgraded tables.
        sql.put(0, addCreatedAtColumn);
        sql.put(1, "ALTER TABLE check_list ADD COLUMN updatedAt INTEGER DEFAULT 0;");
        sql.put(2, "ALTER TABLE check_list ADD COLUMN completedAt INTEGER DEFAULT 0");
        sql.put(3, completedAtUpdate);
        return sql;
    }

    /*package*/ void deleteByTaskId(int taskId) {
        String selectionArgs[] = {
                String.valueOf(taskId)
        };

        TaskDatabase.getInstance().delete("check_list", "task_id = ?", selectionArgs);
    }

    /*package*/ List<CheckListModel> getItemsForTask(int taskId) {
        // The list is created before the query, so a missing or empty result gives an empty list
        // rather than null.
        List<CheckListModel> checkListModels = new ArrayList<>();
        String[] selectionArgs = {String.valueOf(taskId)};
        Cursor cursor = TaskDatabase.getInstance().query("check_list",
                null,
                "task_id = ?",
                selectionArgs,
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CheckListModel checkListModel = new CheckListModel();
                    // columns: _id, checkListItem, isDone, task_id, createdAt, updatedAt, completedAt
                    checkListModel.setId(cursor.getInt(0));
                    checkListModel.setTitle(cursor.getString(1));
                    checkListModel.setChecked(intToBoolean(cursor.getInt(2)));
                    // task_id at position 3 is not read, since the caller already knows it; these
                    // positions hold only while the columns stay in the order shown in the create
                    // SQL.
                    checkListModel.setCreatedAt(cursor.getLong(4));
                    checkListModel.setModifiedAt(cursor.getLong(5));
                    checkListModel.setCompletedAt(cursor.getLong(6));
                    checkListModels.add(checkListModel);
                }
            }
        } finally {
            closeCursor(cursor);
        }

        return checkListModels;
    }

    public void deleteById(int id) {
        String[] selectionArgs = {String.valueOf(id)};
        TaskDatabase.getInstance().delete("check_list",
                "_id = ?",
                selectionArgs);
    }

    /*package*/ void upsertItems(int taskId, List<CheckListModel> checkList) {

        if(checkList != null) {
            for (CheckListModel checkListModel : checkList) {
                ContentValues contentValues = new ContentValues();
                if(checkListModel.getId() > 0) {
                    contentValues.put("_id", checkListModel.getId());
                }
                contentValues.put("checkListItem",
                        checkListModel.getTitle());
                contentValues.put("isDone",
                        booleanToInt(checkListModel.isChecked()));
                contentValues.put("task_id", taskId);
                contentValues.put("createdAt", checkListModel.getCreatedAt());
                // Every row written gets a fresh updatedAt, whether or not the item changed.
                contentValues.put("updatedAt", System.currentTimeMillis());
                // Unchecked items leave completedAt out. On a REPLACE the old row is deleted, so
                // the column falls back to its default of 0. A done item keeps the completedAt it
                // was loaded with; only a newly done one gets the current time.
                if(checkListModel.isChecked()) {
                    contentValues.put("completedAt", checkListModel.getCompletedAt() > 0
                            ? checkListModel.getCompletedAt() : System.currentTimeMillis());
                }
                TaskDatabase.getInstance().insertWithConflict(
                        "check_list",
                        null,
                        contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /*package*/ void deleteByTaskIds(String[] taskIds) {
        // For taskIds {"4","9"}, the selection becomes "task_id IN (?,?)", with 4 and 9 bound in
        // that order.
        String selection = "task_id IN (" + buildPlaceholders(taskIds.length) + ")";
        TaskDatabase.getInstance().delete("check_list", selection, taskIds);
    }

    public String getCreateTableSql() {
        // AUTOINCREMENT means a deleted item's _id is never given to a new row.
        return "CREATE TABLE IF NOT EXISTS check_list (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "checkListItem TEXT," +
                "isDone INTEGER DEFAULT 0," +
                "task_id INTEGER," +
                "createdAt INTEGER DEFAULT 0, " +
                "updatedAt INTEGER DEFAULT 0, " +
                "completedAt INTEGER DEFAULT 0 );";
    }
}
