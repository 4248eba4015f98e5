/*
 * Displays one of four task categories in a list, split into an active tab and a completed tab,
 * and lets the user switch category, open tasks, create tasks and clear completed ones. Every view
 * of the list rebuilds the adapter from TaskDao through loadTasks, and the shared tasks field
 * always holds the list on screen or a batch drained for deletion. Deleting all tasks first drains
 * the adapter and posts a delayed runnable that performs the real delete. Every path that reloads
 * the list cancels that runnable first. Child screens start with request code 1 and trigger a
 * reload when they return RESULT_OK.
 */
package com.allevio.task.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;


import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.ui.adapters.TaskCardAdapter;
import com.allevio.task.ui.list.callback.ItemClickListener;
import com.allevio.task.ui.list.callback.ItemSwipeListener;
import com.allevio.task.ui.list.callback.SwipeCallback;
import com.allevio.task.util.ViewUtils;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import java.util.ArrayList;

/*
    This class defines the activity for each category of tasks
 */
public class ExistingTasksActivity extends BaseActivity implements View.OnClickListener, ItemSwipeListener {

    /**
     * isActiveTab true means uncompleted tasks are shown; undoPending is true only between the
     * first delete-all press and the delayed runnable running or being cancelled.
     */
    private boolean isActiveTab = true, undoPending = false;
    private String category, title;
    private TextView titleView, countView, activeTab, completedTab,
            importantUrgentSelected, importantNotUrgentSelected, notImportantUrgentSelected,
            notImportantNotUrgentSelected, importantUrgentNotSelected,
            importantNotUrgentNotSelected, notImportantUrgentNotSelected, notImportantNotUrgentNotSelected,
            actionButton, selectedTab, previousTab;
    private Toolbar toolbar2;
    private Handler handler = new Handler();
    /**
     * Holds the pending delete so cancelPendingUndo can remove it from handler before it fires.
     */
    private Runnable undoRunnable = null;
    /**
     * Either the adapter's current list or, while an undo is pending, the drained tasks waiting to
     * be deleted; the delayed runnable reads this field when it runs.
     */
    private ArrayList<TaskModel> tasks;
    private TaskCardAdapter adapter;
    private ImageView menuButton;
    private LinearLayout tasksLayout;

    private ItemTouchHelper itemTouchHelper;
    /**
     * The last colour and drawable passed to applyCategoryColors, kept so the button can be
     * restored after undo mode paints it white on accent.
     */
    private int categoryColor, categoryDrawable;

    private void reapplyCategoryColors() {
        applyCategoryColors(categoryColor, categoryDrawable);
    }

    /**
     * Cancelling a pending undo here means the drained tasks were never deleted, so the reload
     * below brings them back; the button resets to the delete text because undo only starts on the
     * completed tab.
     */
    private void reloadTasks() {
        if (cancelPendingUndo()) {
            actionButton.setText(R.string.delete_all_task_button_text);
        }
        // The flag is inverted because loadTasks takes "completed", so the active tab (true) asks
        // for uncompleted tasks.
        tasks = loadTasks(category, !isActiveTab);
        adapter.replaceTasks(tasks, getCategoryId(category));
        countView.setText(String.valueOf(adapter.getItemCount()));
    }

    /**
     * Returns the category now shown, which may differ from the one this screen was opened with
     * after switchCategory.
     */
    private void setCategoryResult() {
        Intent intent = new Intent();
        intent.putExtra("category", category);
        setResult(RESULT_OK, intent);
    }

    /**
     * Any pending delete is cancelled before the flag flips, so the drained tasks stay in storage
     * and the runnable cannot delete them after the list has changed.
     */
    private void toggleTab() {
        cancelPendingUndo();

        isActiveTab = !isActiveTab;
        tasks = loadTasks(category, !isActiveTab);
        adapter.replaceTasks(tasks, getCategoryId(category));
        countView.setText(String.valueOf(adapter.getItemCount()));

        // The active tab offers "new task" and the completed tab offers "delete all", matching the
        // two branches of the action button in onClick.
        int text = R.string.new_task_button_text;
        TextView toAccent = activeTab;
        TextView toGray = completedTab;

        if (!isActiveTab) {
            text = R.string.delete_all_task_button_text;
            toAccent = completedTab;
            toGray = activeTab;
        }

        if (toAccent != null && toGray != null) {
            toAccent.setBackgroundResource(R.color.invisible_white_highlight);
            toAccent.setTextColor(ContextCompat.getColor(this, R.color.whitBG));
            toGray.setBackgroundResource(R.color.invisible_w_highlight);
            toGray.setTextColor(ContextCompat.getColor(this, R.color.gray_overlay));
            actionButton.setText(text);
        }
    }

    /**
     * Returns true only when a delete was actually pending, so callers reset the button text just
     * in that case.
     */
    private boolean cancelPendingUndo() {
        if (undoPending && undoRunnable != null) {
            handler.removeCallbacks(undoRunnable);
            // Undo mode recoloured the button, so the category colours are restored before the
            // runnable reference is dropped.
            reapplyCategoryColors();
            undoRunnable = null;
            undoPending = false;
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is used for every child screen started here, so any of them returning
        // RESULT_OK refreshes the list.
        if (resultCode == RESULT_OK && requestCode == 1) {
            reloadTasks();
        }
    }

    @Override
    public void onBackPressed() {
        setCategoryResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back arrow takes the same path as the system back key and hands the current
            // category to the caller.
            case R.id.imageView:
                setCategoryResult();
                finish();
                return;
            case R.id.active_tab:
            case R.id.completed_tab:
                toggleTab();
                return;
            // Only the "not selected" label of each category has a case here, because the selected
            // label is hidden; clicks on the selected labels fall to default and do nothing.
            case R.id.iu_n_selected:
                switchCategory(
                        getString(R.string.IU_head_no_break_text),
                        "ImportantUrgent",
                        R.color.iu_head,
                        importantUrgentSelected,
                        importantUrgentNotSelected,
                        R.drawable.square
                );
                return;
            case R.id.inu_n_selected:
                switchCategory(
                        getString(R.string.INU_head_no_break_text),
                        "ImportantNotUrgent",
                        R.color.inu_head,
                        importantNotUrgentSelected,
                        importantNotUrgentNotSelected,
                        R.drawable.inu_square
                );
                return;
            case R.id.niu_n_selected:
                switchCategory(
                        getString(R.string.NIU_head_no_break_text),
                        "NotImportantUrgent",
                        R.color.niu_head,
                        notImportantUrgentSelected,
                        notImportantUrgentNotSelected,
                        R.drawable.niu_square
                );
                return;
            case R.id.ninu_n_selected:
                switchCategory(
                        getString(R.string.NINU_head_no_break_text),
                        "NotImportantNotUrgent",
                        R.color.ninu_head,
                        notImportantNotUrgentSelected,
                        notImportantNotUrgentNotSelected,
                        R.drawable.ninu_square
                );
                return;
            case R.id.task_view_menu:
                startActivityWithCategory(AboutActivity.class, null);
                return;
            // One button serves both tabs: on the active tab it opens task creation for this
            // category, on the completed tab it clears the list.
            case R.id.create_or_delete_task_button:
                if (isActiveTab) {
                    startActivityWithCategory(NewTaskActivity.class, category);
                    return;
                }
                deleteTasksOfCategory(getCategoryId(category));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar2);

        ImageView backButton = (ImageView) toolbar2.findViewById(R.id.imageView);
        titleView = (TextView) toolbar2.findViewById(R.id.toolbar__tv__title);
        countView = (TextView) toolbar2.findViewById(R.id.toolbar_existing_count);
        tasksLayout = (LinearLayout) findViewById(R.id.existing_tasks_layout);
        activeTab = (TextView) findViewById(R.id.active_tab);
        completedTab = (TextView) findViewById(R.id.completed_tab);
        actionButton = (TextView) findViewById(R.id.create_or_delete_task_button);
        actionButton.setOnClickListener(this);

        importantUrgentSelected = (TextView) findViewById(R.id.iu_selected);
        importantUrgentNotSelected = (TextView) findViewById(R.id.iu_n_selected);
        importantNotUrgentSelected = (TextView) findViewById(R.id.inu_selected);
        importantNotUrgentNotSelected = (TextView) findViewById(R.id.inu_n_selected);
        notImportantUrgentSelected = (TextView) findViewById(R.id.niu_selected);
        notImportantUrgentNotSelected = (TextView) findViewById(R.id.niu_n_selected);
        notImportantNotUrgentSelected = (TextView) findViewById(R.id.ninu_selected);
        notImportantNotUrgentNotSelected = (TextView) findViewById(R.id.ninu_n_selected);

        menuButton = (ImageView) findViewById(R.id.task_view_menu);

        backButton.setOnClickListener(this);
        importantUrgentSelected.setOnClickListener(this);
        importantUrgentNotSelected.setOnClickListener(this);
        importantNotUrgentSelected.setOnClickListener(this);
        importantNotUrgentNotSelected.setOnClickListener(this);
        notImportantUrgentSelected.setOnClickListener(this);
        notImportantUrgentNotSelected.setOnClickListener(this);
        notImportantNotUrgentSelected.setOnClickListener(this);
        notImportantNotUrgentNotSelected.setOnClickListener(this);
        activeTab.setOnClickListener(this);
        completedTab.setOnClickListener(this);

        // The category key chooses the title, colours, and which of the four label pairs starts
        // out selected.
        category = getIntent().getStringExtra("category");
        switch (category) {
            case "ImportantUrgent":
                title = getString(R.string.category__lbl__important_urgent);
                applyCategoryColors(R.color.iu_head, R.drawable.square);
                swapVisibility(importantUrgentSelected, importantUrgentNotSelected);
                setSelectedTab(importantUrgentSelected);
                // previousTab stores the hidden "not selected" label of the current category, so
                // switchCategory can show it again when the user leaves.
                setPreviousTab(importantUrgentNotSelected);
                break;
            case "ImportantNotUrgent":
                title = getString(R.string.category__lbl__important_not_urgent);
                applyCategoryColors(R.color.inu_head, R.drawable.inu_square);
                swapVisibility(importantNotUrgentSelected, importantNotUrgentNotSelected);
                setSelectedTab(importantNotUrgentSelected);
                setPreviousTab(importantNotUrgentNotSelected);
                break;
            case "NotImportantUrgent":
                title = getString(R.string.category__lbl__not_important_urgent);
                applyCategoryColors(R.color.niu_head, R.drawable.niu_square);
                swapVisibility(notImportantUrgentSelected, notImportantUrgentNotSelected);
                setSelectedTab(notImportantUrgentSelected);
                setPreviousTab(notImportantUrgentNotSelected);
                break;
            case "NotImportantNotUrgent":
                title = getString(R.string.category__lbl__not_important_not_urgent);
                applyCategoryColors(R.color.ninu_head, R.drawable.ninu_square);
                swapVisibility(notImportantNotUrgentSelected, notImportantNotUrgentNotSelected);
                setSelectedTab(notImportantNotUrgentSelected);
                setPreviousTab(notImportantNotUrgentNotSelected);
                break;
        }

        menuButton.setOnClickListener(this);
        RecyclerView tasksRecyclerView = (RecyclerView) findViewById(R.id.tasks_recycler_view);

        tasks = new ArrayList();
        tasks = loadTasks(category, !isActiveTab);
        // The adapter gets the numeric id from getCategoryId, not the string key.
        adapter = new TaskCardAdapter(tasks, this, getCategoryId(category), analytics);

        tasksRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        tasksRecyclerView.setAdapter(adapter);

        // item touch callback
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        // Swipe gestures are handled by SwipeCallback working on the adapter, while drags are
        // started through onStartDrag below.
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(tasksRecyclerView);

        // registers this activity as the adapter's listener and sets the item click callback
        adapter.setDragListener(this);
        // Tapping a card opens TaskViewActivity for that task with request code 1, so edits made
        // there reload this list on return.
        adapter.setCallback(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                TaskModel task = adapter.getTask(position);
                startActivityForResult(
                        new Intent(ExistingTasksActivity.this, TaskViewActivity.class)
                                .putExtra("category", category)
                                .putExtra("position", task.getTaskId())
                        , 1
                );
            }
        });

        // sets the title
        titleView.setText(title);
        // The count always reflects the adapter's size, and each reload path updates it right
        // after replaceTasks.
        countView.setText(String.valueOf(adapter.getItemCount()));
    }

    @Override
    protected void onDestroy() {
        setCategoryResult();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme preference is read again on every start, not once in onCreate, so a value
        // changed while this screen was stopped is applied when it returns, defaulting to
        // "Theme1".
        String theme = PrefsManager.getInstance().getString("Theme", "Theme1");
        ViewUtils.setViewFlag(tasksLayout, theme, false);
    }

    public TextView getSelectedTab() {
        return selectedTab;
    }

    /**
     * Despite its name this is the "not selected" label of the current category, hidden while that
     * category is shown.
     */
    public TextView getPreviousTab() {
        return previousTab;
    }

    public void setPreviousTab(TextView textView) {
        previousTab = textView;
    }

    // clears the category's tasks with a two second undo window; pressing again within it restores them
    private void deleteTasksOfCategory(final int categoryId) {
        // A second press while the delay is pending cancels the delete and puts the drained list
        // back in the adapter.
        if (cancelPendingUndo()) {
            actionButton.setText(R.string.delete_all_task_button_text);
            adapter.replaceTasks(tasks, categoryId);

        } else {
            // The adapter is emptied at once, but nothing is removed from TaskDao yet; the drained
            // list is kept in tasks for either restore or deletion.
            tasks = adapter.drainTasks();
            actionButton.setText(R.string.undo);
            actionButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

            // When the delay ends with no second press, the button returns to normal and the held
            // tasks are deleted from storage, then the list is cleared.
            undoRunnable = new Runnable() {
                @Override
                public void run() {
                    undoPending = false;
                    actionButton.setText(R.string.delete_all_task_button_text);
                    reapplyCategoryColors();
                    TaskDao.getInstance().deleteTasks(tasks);
                    tasks.clear();
                }
            };
            // 2000 ms gives the two-second window in which a press of the same button undoes the
            // delete.
            handler.postDelayed(undoRunnable, 2000);
            undoPending = true;
        }
    }

    // hands the view holder over to the item touch helper
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Invoked by the adapter as its drag listener, because the adapter cannot reach the
        // ItemTouchHelper.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Saves the colour and drawable before applying them, so reapplyCategoryColors can repeat the
     * call later.
     */
    private void applyCategoryColors(int color, int resource) {
        categoryColor = color;
        categoryDrawable = resource;
        toolbar2.setBackgroundColor(ContextCompat.getColor(this, color));
        actionButton.setTextColor(ContextCompat.getColor(this, color));
        actionButton.setBackgroundResource(resource);
    }

    /**
     * Converts the key to an id through getCategoryId and casts the DAO result to ArrayList, which
     * fails if the DAO returns another List type.
     */
    private ArrayList<TaskModel> loadTasks(String categoryName, boolean isCompleted) {
        return (ArrayList) TaskDao.getInstance().getTaskList(getCategoryId(categoryName), isCompleted);
    }

    /**
     * Used on the selected/not-selected label pairs so exactly one label of each pair is visible.
     */
    public void swapVisibility(View shown, View hidden) {
        shown.setVisibility(View.VISIBLE);
        hidden.setVisibility(View.GONE);
    }

    // switches the activity to the specified category
    private synchronized void switchCategory(String categoryTitle, String categoryName, int color, TextView selectedView, TextView unselectedView, int resource) {
        // Cancelling keeps the drained tasks in storage; the text then follows the tab still
        // shown, "new task" when active or "delete all" when completed.
        if (cancelPendingUndo()) {
            int text = isActiveTab ? R.string.new_task_button_text : R.string.delete_all_task_button_text;
            actionButton.setText(text);
        }

        // Updated first so later clicks, results and setCategoryResult use the new category.
        category = categoryName;

        titleView.setText(categoryTitle);

        tasks = loadTasks(categoryName, !isActiveTab);
        adapter.replaceTasks(tasks, getCategoryId(categoryName));
        countView.setText(String.valueOf(adapter.getItemCount()));

        applyCategoryColors(color, resource);
        swapVisibility(selectedView, unselectedView);

        // Shows the old category's "not selected" label and hides its selected one, and must run
        // before the two setters overwrite those references. Going from ImportantUrgent to
        // ImportantNotUrgent, iu_n_selected reappears, iu_selected hides, and the fields then
        // point at inu_selected and inu_n_selected.
        swapVisibility(getPreviousTab(), getSelectedTab());
        setSelectedTab(selectedView);
        setPreviousTab(unselectedView);
    }

    /**
     * Maps the four category keys to 1 through 4; any other string gives 0.
     */
    public int getCategoryId(String categoryName) {
        int categoryPosition;
        switch (categoryName) {
            case "ImportantUrgent":
                categoryPosition = 1;
                break;
            case "ImportantNotUrgent":
                categoryPosition = 2;
                break;
            case "NotImportantUrgent":
                categoryPosition = 3;
                break;
            case "NotImportantNotUrgent":
                categoryPosition = 4;
                break;
            default:
                categoryPosition = 0;
                break;
        }
        return categoryPosition;
    }

    public void setSelectedTab(TextView textView) {
        selectedTab = textView;
    }

    /**
     * A null categoryName still adds the extra, as for the about screen; request code 1 ties every
     * child to the reload in onActivityResult.
     */
    private void startActivityWithCategory(Class<?> cls, String categoryName) {
        startActivityForResult(new Intent(this, cls).putExtra("category", categoryName), 1);
    }

    /**
     * onCreate looks up its views right after super.onCreate, so this layout must contain every id
     * it finds.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_existing_tasks;
    }
}
