/*
 * Each test adds tasks and reads task_order back by id through order. The expected numbers show
 * that task_order counts per category, and that a task keeps its number after it is completed. The
 * count test checks two summaries: getTaskCounts gives a Bundle keyed by category name and state,
 * and getNotCompletedCounts gives a SparseIntArray keyed by category number.
 */
package com.allevio.task.data.repository;

import static com.allevio.task.TestData.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.util.SparseIntArray;

import com.allevio.task.AppStatics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** task_order on insert and on changeCategory, and the open/completed counts per category. */
@RunWith(RobolectricTestRunner.class)
public class TaskDaoOrderTest {

    private final TaskDao dao = TaskDao.getInstance();

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private int order(int id) {
        return dao.getTaskById(id).getSequence();
    }

    @Test
    public void newTasksAndMovedTasksGoToTheEndOfTheirCategory() {
        int a = task("a", 1, false).getTaskId();
        int b = task("b", 1, false).getTaskId();
        int c = task("c", 2, false).getTaskId();
        // The first task in a category gets 1; c is first in category 2, so it also gets 1.
        assertEquals(1, order(a));
        assertEquals(2, order(b));
        assertEquals(1, order(c));

        // A completed task still holds its place: the next one comes after it.
        dao.setCompleted(b, true);
        int d = task("d", 1, false).getTaskId();
        // d gets 3, not 2, because completed b still holds 2.
        assertEquals(3, order(d));

        dao.changeCategory(a, 2);
        assertEquals(2, dao.getTaskById(a).getQuadrant());
        // a joins category 2 after c, which holds 1, so it gets 2.
        assertEquals(2, order(a));
        assertEquals(c, dao.getTaskList(2, false).get(0).getTaskId());
        assertEquals(a, dao.getTaskList(2, false).get(1).getTaskId());
        // The old category keeps its other tasks' order, with a gap where the task was.
        assertEquals(3, order(d));

        dao.changeCategory(d, 4);
        // Category 4 has no tasks, so d gets 1 there.
        assertEquals(1, order(d));
    }

    @Test
    public void countsOpenAndCompletedTasksPerCategory() {
        // With no tasks stored, both summaries are null rather than empty.
        assertNull(dao.getTaskCounts());
        assertNull(dao.getNotCompletedCounts());

        task("a", 1, false);
        task("b", 1, false);
        dao.setCompleted(task("c", 1, false).getTaskId(), true);
        dao.setCompleted(task("d", 3, false).getTaskId(), true);
        task("e", 4, false);

        Bundle counts = dao.getTaskCounts();
        // a and b are open in category 1, c is done in 1, d is done in 3, and e is open in 4; the
        // keys map iu, niu and ninu to categories 1, 3 and 4.
        assertEquals(2, counts.getInt("iu_not_completed"));
        assertEquals(1, counts.getInt("iu_completed"));
        assertEquals(1, counts.getInt("niu_completed"));
        assertEquals(1, counts.getInt("ninu_not_completed"));
        // A state with no tasks gets no key at all, not a zero.
        assertFalse(counts.containsKey("niu_not_completed"));
        assertFalse(counts.containsKey("ninu_completed"));

        SparseIntArray open = dao.getNotCompletedCounts();
        assertEquals(2, open.get(1));
        // SparseIntArray.get gives 0 for an absent key, so size 4 is what shows that all four
        // categories have entries, including 2 and 3 with zero.
        assertEquals(0, open.get(2));
        assertEquals(0, open.get(3));
        assertEquals(1, open.get(4));
        assertEquals(4, open.size());
    }
}
