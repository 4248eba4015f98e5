package com.allevio.task.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private static TaskModel task(String title, int quadrant) {
        TaskModel task = new TaskModel();
        task.setTitle(title);
        task.setQuadrant(quadrant);
        TaskDao.getInstance().saveTask(task);
        return task;
    }

    @Test
    public void quadrantsShowOpenTasksWithCountsAndEmptyLabels() {
        task("Pay rent", 1);
        task("Call home", 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(2, ((ListView) activity.findViewById(R.id.listIU)).getAdapter().getCount());
        assertEquals("2", ((TextView) activity.findViewById(R.id.iu_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iu_tv_center).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listNINU)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ninu_tv_center).getVisibility());
    }
}
