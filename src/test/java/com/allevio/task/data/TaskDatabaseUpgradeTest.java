/*
 * Checks the upgrade to database version 12 by writing a version 10 or 11 database by hand,
 * starting the app again on that file, and reading the result through TaskDao and raw queries.
 * startWithDatabaseOfVersion closes the open database and resets shared state before it deletes
 * the file, and asserts version 12 once the app is up. Both tests seed the same six tasks and two
 * checklist rows. The version 11 database also carries fixed time stamps, which must come through
 * unchanged. order renders a category as one string, so a whole renumbering is compared in a
 * single assertion.
 */
package com.allevio.task.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDatabaseUpgradeTest {

    /** The tables before version 11 added the time stamps; version 11 has them, without task_order. */
    private static final String TASK_V10 = "CREATE TABLE task (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT,"
            + " date TEXT, alarm TEXT, category INTEGER, isDueDateSet INTEGER DEFAULT 0,"
            + " isCompleted INTEGER DEFAULT 0, checkListLabel TEXT DEFAULT Checklist";
    /**
     * Like TASK_V10, this string is left open so that the version 11 stamp columns can be appended
     * before the closing parenthesis is added at the point of use.
     */
    private static final String CHECK_LIST_V10 = "CREATE TABLE check_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " checkListItem TEXT, isDone INTEGER DEFAULT 0, task_id INTEGER";
    private static final String STAMPS_V11 = ", createdAt INTEGER DEFAULT 0, updatedAt INTEGER DEFAULT 0, completedAt INTEGER DEFAULT 0";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test instance is built, before any upgrade runs, so every stamp the upgrade
     * writes compares as greater than or equal to it.
     */
    private final long start = System.currentTimeMillis();

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /** Puts a database written by an older version in place of the new one, then starts the app again. */
    private void startWithDatabaseOfVersion(int version) throws Exception {
        // The database the app already holds is closed and shared state is reset before the file
        // is deleted, so the restart below opens the file written here.
        TaskDatabase.getInstance().getDatabase().close();
        AppStatics.reset();
        File path = app.getDatabasePath("allevio.task.db");
        SQLiteDatabase.deleteDatabase(path);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Only a version 11 database gets the createdAt, updatedAt and completedAt columns; for
        // version 10 the empty string leaves the older schema.
        String stamps = version == 11 ? STAMPS_V11 : "";
        old.execSQL("CREATE TABLE no_sql_table (id VARCHAR(200) NOT NULL unique, value BLOB NOT NULL, timestamp BIGINT)");
        old.execSQL(TASK_V10 + stamps + ")");
        old.execSQL(CHECK_LIST_V10 + stamps + ")");
        // Each row binds message, category and isCompleted to the three placeholders in that
        // order. On a fresh table the ids run 1 to 6, so "Done B" is id 2. Category 1 interleaves
        // done and open tasks so that renumbering has to move B and D ahead of A and C.
        String[][] tasks = {{"Open A", "1", "0"}, {"Done B", "1", "1"}, {"Open C", "1", "0"}, {"Done D", "1", "1"}, {"Open E", "2", "0"}, {"Other", "5", "0"}};
        for (String[] task : tasks) {
            old.execSQL("INSERT INTO task (message, date, alarm, category, isCompleted) VALUES (?, '', '0', ?, ?)", task);
        }
        // Both items belong to task id 2, "Done B"; only Milk is done.
        old.execSQL("INSERT INTO check_list (checkListItem, isDone, task_id) VALUES ('Milk', 1, 2), ('Bread', 0, 2)");
        if (version == 11) {
            // Only completed rows get stamps here; open rows keep the column default of 0.
            old.execSQL("UPDATE task SET createdAt = 1000, completedAt = 2000 WHERE isCompleted = 1");
            old.execSQL("UPDATE check_list SET createdAt = 1000, completedAt = 2000 WHERE isDone = 1");
        }
        // The number stored here is the one the app's open helper reads to decide which upgrade
        // steps to run.
        old.setVersion(version);
        old.close();

        app.onCreate();
        assertEquals(12, TaskDatabase.getInstance().getDatabase().getVersion());
    }

    /** The category's tasks as the app lists them, completed first, each with its task_order. */
    private static String order(int category) {
        StringBuilder order = new StringBuilder();
        // Completed tasks are listed before open ones, matching the expected strings.
        for (boolean completed : new boolean[]{true, false}) {
            for (TaskModel task : TaskDao.getInstance().getTaskList(category, completed)) {
                order.append(task.getTitle()).append('=').append(task.getSequence()).append(' ');
            }
        }
        // trim drops the space left after the last entry.
        return order.toString().trim();
    }

    private static long checkListCompletedAt(String item) {
        try (Cursor cursor = TaskDatabase.getInstance().rawQuery(
                "SELECT completedAt FROM check_list WHERE checkListItem = ?", new String[]{item})) {
            // The item must exist; the result of moveToFirst is not checked before reading column
            // 0.
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void version10KeepsRowsStampsThemAndRenumbersEachCategoryCompletedFirst() throws Exception {
        startWithDatabaseOfVersion(10);

        // Worked result: done B and D become 1 and 2, then open A and C become 3 and 4, each group
        // in id order. Category 5 is not numbered.
        assertEquals("Done B=1 Done D=2 Open A=3 Open C=4", order(1));
        assertEquals("Open E=1", order(2));
        TaskModel open = TaskDao.getInstance().getTaskById(1);
        TaskModel done = TaskDao.getInstance().getTaskById(2);
        assertEquals("Checklist", open.getCheckListTitle());
        // A version 10 database has no stamps, so the upgrade fills createdAt with a time taken
        // during this run.
        assertTrue(open.getCreatedAt() >= start && done.getCreatedAt() >= start);
        // An open task's completedAt stays 0; only done rows get a completion time.
        assertEquals(0, open.getCompletedAt());
        assertTrue(done.getCompletedAt() >= start);

        List<CheckListModel> checkList = done.getCheckList();
        assertEquals(2, checkList.size());
        assertEquals("Milk", checkList.get(0).getTitle());
        assertTrue(checkList.get(0).isChecked());
        assertTrue(checkList.get(1).getCreatedAt() >= start);
        assertTrue(checkListCompletedAt("Milk") >= start);
        assertEquals(0, checkListCompletedAt("Bread"));
    }

    @Test
    public void version11OnlyGainsTheRenumberedTaskOrder() throws Exception {
        startWithDatabaseOfVersion(11);

        assertEquals("Done B=1 Done D=2 Open A=3 Open C=4", order(1));
        assertEquals("Open E=1", order(2));
        assertEquals("Other=0", order(5)); // only the four quadrants are numbered
        TaskModel done = TaskDao.getInstance().getTaskById(2);
        // The values 1000 and 2000 set before the upgrade are kept, not restamped.
        assertEquals(1000, done.getCreatedAt());
        assertEquals(2000, done.getCompletedAt());
        assertEquals(2000, checkListCompletedAt("Milk"));
    }
}
