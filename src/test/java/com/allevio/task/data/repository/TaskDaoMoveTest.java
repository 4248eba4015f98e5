package com.allevio.task.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.allevio.task.AppStatics;
import com.allevio.task.data.TaskDatabase;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDaoMoveTest {

    private final TaskDao dao = TaskDao.getInstance();

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private int task(String title, int quadrant, boolean completed, String... checkList) {
        TaskModel task = new TaskModel();
        task.setTitle(title);
        task.setQuadrant(quadrant);
        task.setArchived(completed);
        List<CheckListModel> items = new ArrayList<>();
        for (String item : checkList) {
            CheckListModel model = new CheckListModel();
            model.setTitle(item);
            items.add(model);
        }
        task.setCheckList(items);
        return (int) dao.saveTask(task);
    }

    /** Titles of the category's tasks as "title:order", completed ones first. */
    private List<String> order(int quadrant) {
        List<String> titles = new ArrayList<>();
        for (boolean completed : new boolean[]{true, false}) {
            for (TaskModel task : dao.getTaskList(quadrant, completed)) {
                titles.add(task.getTitle() + ":" + task.getSequence());
            }
        }
        return titles;
    }

    private long checkListRows() {
        return DatabaseUtils.queryNumEntries(TaskDatabase.getInstance().getDatabase(), "check_list");
    }

    @Test
    public void moveTaskUpAndDownShiftsOnlyItsCategory() {
        int a = task("A", 1, false);
        int b = task("B", 1, false);
        task("C", 1, false);
        int d = task("D", 1, false);
        task("Other", 2, false);
        task("Other2", 2, false);

        dao.moveTask(d, b);
        assertEquals(Arrays.asList("A:1", "D:2", "B:3", "C:4"), order(1));
        dao.moveTask(a, b);
        assertEquals(Arrays.asList("D:1", "B:2", "A:3", "C:4"), order(1));
        assertEquals(Arrays.asList("Other:1", "Other2:2"), order(2));

        dao.moveTask(a, 999);
        assertEquals(Arrays.asList("D:1", "B:2", "A:3", "C:4"), order(1));
    }

    @Test
    public void deleteTasksRemovesTasksAndTheirCheckLists() {
        int first = task("First", 1, true, "x", "y");
        int second = task("Second", 1, true, "z");
        int kept = task("Kept", 1, true, "k");
        assertEquals(4, checkListRows());

        dao.deleteTasks(new ArrayList<>(Arrays.asList(dao.getTaskById(first), dao.getTaskById(second))));
        assertNull(dao.getTaskById(first));
        assertNull(dao.getTaskById(second));
        assertEquals(1, checkListRows());
        assertEquals("k", dao.getTaskById(kept).getCheckList().get(0).getTitle());

        dao.deleteTasks(new ArrayList<TaskModel>());
        assertEquals(1, checkListRows());
    }

    /** Opening a version 11 database (no task_order) upgrades it and numbers each category, completed rows first. */
    @Test
    public void upgradeRenumbersOrderPerCategoryCompletedFirst() throws Exception {
        String path = TaskDatabase.getInstance().getDatabase().getPath();
        TaskDatabase.getInstance().getDatabase().close();
        Field field = TaskDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("allevio.task.db");

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL(dao.getCreateTableSql().replace(", task_order INTEGER", ""));
        old.execSQL(CheckListTable.getInstance().getCreateTableSql());
        old.execSQL(NoSqlTable.getInstance().getCreateTableSql());
        String insert = "INSERT INTO task (message, category, isCompleted) VALUES ";
        old.execSQL(insert + "('open1', 1, 0), ('done1', 1, 1), ('open2', 1, 0), ('done2', 1, 1), ('iu2', 2, 0), ('other', 5, 0)");
        old.setVersion(11);
        old.close();

        TaskDatabase.initDatabase(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("done1:1", "done2:2", "open1:3", "open2:4"), order(1));
        assertEquals(Arrays.asList("iu2:1"), order(2));
        Cursor cursor = TaskDatabase.getInstance().rawQuery("SELECT task_order FROM task WHERE category = 5", null);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
    }
}
