/*
 * Exercises CheckListTable on the test database: inserting rows for a task, reading them back in
 * stored order, upserting, and deleting by row, by task and by several tasks. The upsert test
 * shows that a row with an id is updated in place and a row without one is inserted. It also shows
 * that completedAt follows the checked state: it is stamped when a row is checked, kept when a
 * done row is saved again, and set back to 0 when the row is unchecked. completedAt is read with a
 * raw query against check_list.
 */
package com.allevio.task.data.repository;

import static com.allevio.task.TestData.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.allevio.task.AppStatics;
import com.allevio.task.data.TaskDatabase;
import com.allevio.task.model.CheckListModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CheckListTableTest {

    private final CheckListTable table = CheckListTable.getInstance();

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /**
     * Titles in the order getItemsForTask returns them for that task.
     */
    private List<String> titles(int taskId) {
        return table.getItemsForTask(taskId).stream().map(CheckListModel::getTitle).collect(Collectors.toList());
    }

    private static long completedAt(int rowId) {
        return DatabaseUtils.longForQuery(TaskDatabase.getInstance().getDatabase(),
                "SELECT completedAt FROM check_list WHERE _id = ?", new String[]{String.valueOf(rowId)});
    }

    @Test
    public void upsertReplacesStoredRowsByIdAndInsertsNewOnes() {
        // Neither row has an id yet; both go to task 7, and they read back in insertion order.
        table.insertItems(7, Arrays.asList(item("Milk", false), item("Eggs", false)));
        List<CheckListModel> stored = table.getItemsForTask(7);
        CheckListModel milk = stored.get(0);
        CheckListModel eggs = stored.get(1);
        eggs.setChecked(true);
        milk.setTitle("Oat milk");
        // Bread is not stored yet, so upsert must insert it and keep the createdAt of 42 given
        // here.
        CheckListModel bread = item("Bread", false);
        bread.setCreatedAt(42L);
        table.upsertItems(7, Arrays.asList(milk, eggs, bread));

        stored = table.getItemsForTask(7);
        assertEquals(Arrays.asList("Oat milk", "Eggs", "Bread"), titles(7));
        assertEquals(milk.getId(), stored.get(0).getId());
        assertTrue(stored.get(1).isChecked());
        assertEquals(eggs.getId(), stored.get(1).getId());
        assertEquals(42L, stored.get(2).getCreatedAt());

        // Checking Eggs and upserting it stamps a positive completedAt.
        assertTrue(completedAt(eggs.getId()) > 0);

        // Saved again as loaded, a done row keeps the completedAt it was stored with.
        TaskDatabase.getInstance().getDatabase().execSQL("UPDATE check_list SET completedAt = ? WHERE _id = ?",
                new Object[]{1000L, eggs.getId()});
        // The reload carries the raw value of 1000, and the assertion shows that upsert does not
        // restamp a row that was already done.
        table.upsertItems(7, table.getItemsForTask(7));
        assertEquals(1000L, completedAt(eggs.getId()));

        // Unchecking a done row brings its completedAt back to 0.
        eggs.setChecked(false);
        // Only Eggs is passed, yet Milk and Bread stay, so get(1) is still Eggs; upserting a
        // subset removes no other rows.
        table.upsertItems(7, Arrays.asList(eggs));
        assertFalse(table.getItemsForTask(7).get(1).isChecked());
        assertEquals(0, completedAt(eggs.getId()));
    }

    @Test
    public void deletesByRowIdByTaskAndByTaskIds() {
        table.insertItems(1, Arrays.asList(item("a", false), item("b", false)));
        table.insertItems(2, Arrays.asList(item("c", false)));
        table.insertItems(3, Arrays.asList(item("d", false)));
        table.insertItems(4, Arrays.asList(item("e", false)));

        // Removes row "a" by its own id, leaving "b" under task 1.
        table.deleteById(table.getItemsForTask(1).get(0).getId());
        assertEquals(Arrays.asList("b"), titles(1));
        table.deleteByTaskId(2);
        assertEquals(Arrays.asList(), titles(2));
        assertEquals(Arrays.asList("b"), titles(1));
        // Task ids are passed as strings; task 4 is not named and keeps "e".
        table.deleteByTaskIds(new String[]{"1", "3"});
        assertEquals(Arrays.asList(), titles(1));
        assertEquals(Arrays.asList(), titles(3));
        assertEquals(Arrays.asList("e"), titles(4));
    }
}
