/*
 * Holds a single writable SQLite connection, opened through a private SQLiteOpenHelper, and
 * exposes thin wrappers for insert, update, delete and query. initDatabase must run once before
 * getInstance, which throws until then. The helper builds all three tables on a fresh install. On
 * an older install it runs the version-11 and version-12 steps in sequence, so a database below 11
 * gets both.
 */
package com.allevio.task.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.allevio.task.data.repository.CheckListTable;
import com.allevio.task.data.repository.NoSqlTable;
import com.allevio.task.data.repository.TaskDao;

public class TaskDatabase {

    /**
     * Set only by initDatabase; later calls to initDatabase keep the first instance.
     */
    private volatile static TaskDatabase instance;

    private SQLiteDatabase database;

    private TaskDatabase(Context context) {
        if (database == null) {
            // getWritableDatabase runs onCreate or onUpgrade before it returns, so schema changes
            // happen while the first instance is being built.
            database = new DatabaseHelper(context).getWritableDatabase();
        }
    }

    public static void initDatabase(Context context) {
        if (instance == null) {
            instance = new TaskDatabase(context);
        }
    }

    public static TaskDatabase getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must run initDataBase(Application application) before an instance can be obtained");
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        return database.insert(tableName, null, values);
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and the new row is
     * inserted; the return value is the new row id, or -1 if the insert fails.
     */
    public long insertWithConflict(String tableName, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return database.insertWithOnConflict(tableName, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(tableName, values, selection, selectionArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public int delete(String tableName, String selection, String[] selectionArgs) {
        return database.delete(tableName, selection, selectionArgs);
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Raising the version number makes SQLiteOpenHelper call onUpgrade with the stored
            // version as oldVersion.
            super(context, "allevio.task.db", null, 12);
        }

        /**
         * Runs TaskDao's statements before the check-list ones. Each loop reads keys 0 up to size
         * minus 1, so both arrays must use consecutive keys from 0 with no gaps.
         */
        private void upgradeToVersion11(SQLiteDatabase database) {
            SparseArray<String> taskSqlQueries = TaskDao.getInstance().getAlterStatements();
            for (int idx = 0; idx < taskSqlQueries.size(); idx++) {
                database.execSQL(taskSqlQueries.get(idx));
            }

            SparseArray<String> checkListSqlQueries = CheckListTable.getInstance().getMigrationSql();
            for (int idx = 0; idx < checkListSqlQueries.size(); idx++) {
                database.execSQL(checkListSqlQueries.get(idx));
            }
        }

        /**
         * The order-column change and the renumbering share one transaction, so they are committed
         * together.
         */
        private void upgradeToVersion12(SQLiteDatabase database) {
            database.beginTransaction();
            SparseArray<String> sqlQueries = TaskDao.getInstance().getTaskOrderMigration();
            for (int idx = 0; idx < sqlQueries.size(); idx++) {
                database.execSQL(sqlQueries.get(idx));
            }
            // Gets the helper's database directly, because TaskDatabase's instance is not assigned
            // until getWritableDatabase has returned.
            TaskDao.getInstance().renumberTaskOrder(database);
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Builds the current schema outright, so a fresh install skips every upgrade step.
            database.execSQL(NoSqlTable.getInstance().getCreateTableSql());
            database.execSQL(TaskDao.getInstance().getCreateTableSql());
            database.execSQL(CheckListTable.getInstance().getCreateTableSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion < 11) {
                upgradeToVersion11(database);
                // Moving oldVersion on lets the next check run too: a stored version 10 runs both
                // steps, while 11 runs only the version-12 step.
                oldVersion = 11;
            }

            if (oldVersion < 12) {
                upgradeToVersion12(database);
            }
        }
    }
}
