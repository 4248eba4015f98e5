/*
 * Tests TaskDao.moveTask, which renumbers task_order within one category, and deleteTasks, which
 * removes tasks together with their checklist rows. order lists a category as "title:order",
 * completed tasks first. checkListRows counts every check_list row, whatever task it belongs to,
 * so it can show cascading deletes.
 */
package com.allevio.task.data.repository;

import static com.allevio.task.TestData.item;
import static com.allevio.task.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;

import com.allevio.task.AppStatics;
import com.allevio.task.data.TaskDatabase;
import com.allevio.task.model.TaskModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        int a = task("A", 1, false).getTaskId();
        int b = task("B", 1, false).getTaskId();
        task("C", 1, false);
        int d = task("D", 1, false).getTaskId();
        task("Other", 2, false);
        task("Other2", 2, false);

        // D moves into B's slot at 2, and B and C each shift down one: A:1 D:2 B:3 C:4.
        dao.moveTask(d, b);
        assertEquals(Arrays.asList("A:1", "D:2", "B:3", "C:4"), order(1));
        // A at 1 moves into B's slot, now 3; D and B each shift up one: D:1 B:2 A:3 C:4.
        dao.moveTask(a, b);
        assertEquals(Arrays.asList("D:1", "B:2", "A:3", "C:4"), order(1));
        assertEquals(Arrays.asList("Other:1", "Other2:2"), order(2));

        // 999 is not an existing task id, so the order is left as it was.
        dao.moveTask(a, 999);
        assertEquals(Arrays.asList("D:1", "B:2", "A:3", "C:4"), order(1));
    }

    @Test
    public void deleteTasksRemovesTasksAndTheirCheckLists() {
        int first = task("First", 1, true, item("x", false), item("y", false)).getTaskId();
        int second = task("Second", 1, true, item("z", false)).getTaskId();
        int kept = task("Kept", 1, true, item("k", false)).getTaskId();
        // Two items for First plus one each for Second and Kept gives 4.
        assertEquals(4, checkListRows());

        dao.deleteTasks(new ArrayList<>(Arrays.asList(dao.getTaskById(first), dao.getTaskById(second))));
        assertNull(dao.getTaskById(first));
        assertNull(dao.getTaskById(second));
        assertEquals(1, checkListRows());
        assertEquals("k", dao.getTaskById(kept).getCheckList().get(0).getTitle());

        // An empty list deletes nothing; Kept's single row remains.
        dao.deleteTasks(new ArrayList<TaskModel>());
        assertEquals(1, checkListRows());
    }
}
