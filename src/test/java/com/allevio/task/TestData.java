package com.allevio.task;

import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;

/** Tasks and checklist rows as the tests store and hand them to the app. */
public final class TestData {

    private TestData() {
    }

    /** Saves a task through TaskDao; the returned model carries its new id. */
    public static TaskModel task(String title, int quadrant, boolean completed) {
        TaskModel task = new TaskModel();
        task.setTitle(title);
        task.setQuadrant(quadrant);
        task.setArchived(completed);
        task.setTaskId((int) TaskDao.getInstance().saveTask(task));
        return task;
    }

    public static CheckListModel item(String title, boolean checked) {
        CheckListModel item = new CheckListModel();
        item.setTitle(title);
        item.setChecked(checked);
        return item;
    }
}
