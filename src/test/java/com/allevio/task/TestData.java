package com.allevio.task;

import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;

import java.util.ArrayList;
import java.util.Arrays;

/** Tasks and checklist rows as the tests store and hand them to the app. */
public final class TestData {

    private TestData() {
    }

    /** Saves a task, with its checklist if given, through TaskDao; the returned model carries its new id. */
    public static TaskModel task(String title, int quadrant, boolean completed, CheckListModel... checkList) {
        TaskModel task = new TaskModel();
        task.setTitle(title);
        task.setQuadrant(quadrant);
        task.setCompleted(completed);
        task.setCheckList(new ArrayList<>(Arrays.asList(checkList)));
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
