/*
 * Shows tasks in four quadrant lists, numbered 1 to 4 for ImportantUrgent, ImportantNotUrgent,
 * NotImportantUrgent and NotImportantNotUrgent. Each quadrant's tasks are loaded from TaskDao into
 * an ArrayList that backs a TaskAdapter. A right swipe completes a task and a left swipe deletes
 * it, after a 2 s undo window. The windows are kept in the pendingUndos map, which every adapter
 * reads to draw "Undo" rows. Long-pressing a row drags the task to another quadrant through
 * DragListener. Dragging the fab onto a quadrant expands fabSheet, and onFabAnimationEnd then
 * opens NewTaskActivity for that quadrant; child activities use request code 1, and the lists
 * reload on their result and in onResume.
 */
package com.allevio.task.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import com.github.fabtransitionactivity.SheetLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.receiver.AlarmReceiver;
import com.allevio.task.ui.widget.WaveDrawable;
import com.allevio.task.util.DragEventDispatcher;
import com.allevio.task.util.ViewUtils;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener, SwipeActionAdapter.SwipeActionListener, SheetLayout.OnFabAnimationEndListener {

    /**
     * One listener instance serves both the fab and the DragEventDispatcher, so drops on the fab
     * and on the quadrant layouts are all decided in DragListener.onDrag.
     */
    private DragListener dragListener = new DragListener();
    private ListView iuList, niuList, inuList, ninuList;
    private FloatingActionButton fab;
    private TaskAdapter iuAdapter, niuAdapter, inuAdapter, ninuAdapter;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set to true when a fab drag starts and false when a row drag starts or a fab drag is dropped
     * on a quadrant; on drop, true means "create a task here" and false means "move the dragged
     * task here".
     */
    private boolean dragging = false;
    private Handler handler = new Handler();
    /**
     * Keyed by task id, the value being the delayed removal posted on handler; the same instance
     * is given to all four adapters, so getView draws a row as "Undo" while its key is present.
     */
    private SparseArray<Runnable> pendingUndos = new SparseArray<>();
    private View.DragShadowBuilder dragShadow;
    private SheetLayout bottomSheet;
    private RelativeLayout niuLayout, iuLayout, inuLayout, ninuLayout;
    private SheetLayout fabSheet;
    /**
     * Written on a fab drop and read in onFabAnimationEnd after fabSheet finishes expanding, so it
     * carries the chosen quadrant across the animation.
     */
    private String pendingCategory;
    private ArrayList<TaskModel> iuTasks;
    private ArrayList<TaskModel> niuTasks;
    private ArrayList<TaskModel> inuTasks;
    private ArrayList<TaskModel> ninuTasks;
    /**
     * Overwritten by every reloadTasks call, so it only holds the last list returned by TaskDao,
     * not all tasks.
     */
    private List<TaskModel> tasks;
    private View circleView;
    private TextView iuLabel, niuLabel, inuLabel, ninuLabel, iuEmpty, niuEmpty, inuEmpty, ninuEmpty, iuCount, niuCount, inuCount, ninuCount;
    private WaveDrawable progressDrawable;
    private LinearLayout mainLayout;
    private AnimatorSet animatorSet = new AnimatorSet();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity launched from this screen uses request code 1, so any of them returning
        // reaches this branch.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The category extra selects which single quadrant is reloaded from the database;
                // the other three keep their current rows.
                switch (data.getStringExtra("category")) {
                    case "ImportantUrgent":
                        reloadTasks(1, iuTasks, iuAdapter);
                        break;
                    case "ImportantNotUrgent":
                        reloadTasks(2, inuTasks, inuAdapter);
                        break;
                    case "NotImportantUrgent":
                        reloadTasks(3, niuTasks, niuAdapter);
                        break;
                    case "NotImportantNotUrgent":
                        reloadTasks(4, ninuTasks, ninuAdapter);
                        break;
                }
            }
            // Runs for cancelled results too, so the quadrants are redrawn and the fab, which a
            // drag or the info sheet may have hidden, reappears 1 s later.
            updateQuadrantViews();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a quadrant's title opens ExistingTasksActivity for that quadrant, with the
        // category string used throughout this class.
        switch (v.getId()) {
            case R.id.iu_tv:
                launchActivity(ExistingTasksActivity.class, "ImportantUrgent");
                break;
            case R.id.niu_tv:
                launchActivity(ExistingTasksActivity.class, "NotImportantUrgent");
                break;
            case R.id.inu_tv:
                launchActivity(ExistingTasksActivity.class, "ImportantNotUrgent");
                break;
            case R.id.ninu_tv:
                launchActivity(ExistingTasksActivity.class, "NotImportantNotUrgent");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The intro is started on top of this activity, but setup below still runs, so the main
        // screen is ready once the intro finishes.
        boolean isAppIntroShown = PrefsManager.getInstance().getBoolean("is_app_intro_shown", false);
        if (!isAppIntroShown) {
            Intent intent = new Intent(MainActivity.this, AppIntroActivity.class);
            startActivity(intent);
        }
        bindViews();
        analytics.logTaskInfo();
        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        setupRemoteConfig();
        // Records when the main screen was last created, in epoch milliseconds.
        PrefsManager.getInstance().putLong("last_seen_time", System.currentTimeMillis());
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadTasks(1, iuTasks, iuAdapter);
        reloadTasks(2, inuTasks, inuAdapter);
        reloadTasks(3, niuTasks, niuAdapter);
        reloadTasks(4, ninuTasks, ninuAdapter);
        updateQuadrantViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The saved theme name, "Theme1" when none was saved, is applied to the root layout each
        // time the activity becomes visible.
        String prevTheme = PrefsManager.getInstance().getString("Theme", "Theme1");
        ViewUtils.setViewFlag(mainLayout, prevTheme, true);
        notifyAdapters();
        fab.setVisibility(View.VISIBLE);
        // A sheet left expanded by an earlier launch would still cover the screen on return, so
        // both are contracted here; this order lets onFabAnimationEnd see neither expanded and
        // show the fab.
        if (bottomSheet.isFabExpanded()) {
            bottomSheet.contractFab();
        }
        if (fabSheet.isFabExpanded()) {
            fabSheet.contractFab();
        }
    }

    /**
     * Shows each quadrant's list, title and count, or its empty label when it has no tasks.
     */
    private void updateQuadrantViews() {

        // Each quadrant follows the same pattern; for example, an adapter holding 3 tasks shows
        // its list, title and a count of "3", and one holding 0 shows only its centred empty
        // label.
        if (iuAdapter.isEmpty()) {
            iuList.setVisibility(View.GONE);
            iuLabel.setVisibility(View.GONE);
            iuCount.setVisibility(View.GONE);
            iuEmpty.setVisibility(View.VISIBLE);
        } else {
            iuList.setVisibility(View.VISIBLE);
            iuLabel.setVisibility(View.VISIBLE);
            iuCount.setVisibility(View.VISIBLE);
            iuCount.setText(String.valueOf(iuAdapter.getCount()));
            iuEmpty.setVisibility(View.GONE);
        }

        if (inuAdapter.isEmpty()) {
            inuList.setVisibility(View.GONE);
            inuLabel.setVisibility(View.GONE);
            inuCount.setVisibility(View.GONE);
            inuEmpty.setVisibility(View.VISIBLE);
        } else {
            inuList.setVisibility(View.VISIBLE);
            inuLabel.setVisibility(View.VISIBLE);
            inuCount.setVisibility(View.VISIBLE);
            inuCount.setText(String.valueOf(inuAdapter.getCount()));
            inuEmpty.setVisibility(View.GONE);
        }

        if (niuAdapter.isEmpty()) {
            niuList.setVisibility(View.GONE);
            niuLabel.setVisibility(View.GONE);
            niuCount.setVisibility(View.GONE);
            niuEmpty.setVisibility(View.VISIBLE);
        } else {
            niuList.setVisibility(View.VISIBLE);
            niuLabel.setVisibility(View.VISIBLE);
            niuCount.setVisibility(View.VISIBLE);
            niuCount.setText(String.valueOf(niuAdapter.getCount()));
            niuEmpty.setVisibility(View.GONE);
        }

        if (ninuAdapter.isEmpty()) {
            ninuList.setVisibility(View.GONE);
            ninuLabel.setVisibility(View.GONE);
            ninuCount.setVisibility(View.GONE);
            ninuEmpty.setVisibility(View.VISIBLE);
        } else {
            ninuList.setVisibility(View.VISIBLE);
            ninuLabel.setVisibility(View.VISIBLE);
            ninuCount.setVisibility(View.VISIBLE);
            ninuCount.setText(String.valueOf(ninuAdapter.getCount()));
            ninuEmpty.setVisibility(View.GONE);
            ninuEmpty.setVisibility(View.GONE);
        }
    }

    private void setupRemoteConfig() {
        long cacheExpiration = 3600; // 1 hour in seconds.
        // No caching while the config settings flag is set.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // cacheExpiration is in seconds: fetched values are reused for up to 3600 s, or refetched
        // on each call when it is 0.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Fetched values take effect only after activation, and only a
                            // successful fetch is activated, so a failure keeps the values already
                            // active.
                            remoteConfig.activateFetched();
                        }
                    }
                });
    }

    private void bindViews() {
        bottomSheet = (SheetLayout) findViewById(R.id.bottom_sheet);
        fabSheet = (SheetLayout) findViewById(R.id.fab_sheet);

        ImageView fabInfo = (ImageView) findViewById(R.id.fab_info);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The fab's background is a WaveDrawable in the fab_green colour; progressDrawable.start()
        // runs it when a fab drag begins.
        progressDrawable = new WaveDrawable(ContextCompat.getColor(MainActivity.this
                , R.color.fab_green), 500);
        // CycleInterpolator(5) makes the wave's scale swing back and forth five times over one
        // run.
        CycleInterpolator interpolator = new CycleInterpolator(5);
        progressDrawable.setScaleInterpolator(interpolator);

        fab.setBackgroundDrawable(progressDrawable);

        // bottomSheet expands from the info button and fabSheet from the add fab; both report to
        // onFabAnimationEnd, which tells them apart by which one is expanded.
        bottomSheet.setFab(fabInfo);
        fabSheet.setFab(fab);

        bottomSheet.setFabAnimationEndListener(this);
        fabSheet.setFabAnimationEndListener(this);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        iuLayout = (RelativeLayout) findViewById(R.id.listIUlayout);
        inuLayout = (RelativeLayout) findViewById(R.id.listINUlayout);
        niuLayout = (RelativeLayout) findViewById(R.id.listNIUlayout);
        ninuLayout = (RelativeLayout) findViewById(R.id.listNINUlayout);

        iuList = (ListView) findViewById(R.id.listIU);
        inuList = (ListView) findViewById(R.id.listINU);
        niuList = (ListView) findViewById(R.id.listNIU);
        ninuList = (ListView) findViewById(R.id.listNINU);


        iuLabel = (TextView) findViewById(R.id.iu_tv);
        inuLabel = (TextView) findViewById(R.id.inu_tv);
        niuLabel = (TextView) findViewById(R.id.niu_tv);
        ninuLabel = (TextView) findViewById(R.id.ninu_tv);

        iuEmpty = (TextView) findViewById(R.id.iu_tv_center);
        inuEmpty = (TextView) findViewById(R.id.inu_tv_center);
        niuEmpty = (TextView) findViewById(R.id.niu_tv_center);
        ninuEmpty = (TextView) findViewById(R.id.ninu_tv_center);

        iuCount = (TextView) findViewById(R.id.iu_count);
        inuCount = (TextView) findViewById(R.id.inu_count);
        niuCount = (TextView) findViewById(R.id.niu_count);
        ninuCount = (TextView) findViewById(R.id.ninu_count);
        circleView = findViewById(R.id.circle_view);

        // These tags are the category strings that ItemListener reads from parent.getTag() to
        // reload a quadrant or open a task.
        iuList.setTag("ImportantUrgent");
        niuList.setTag("NotImportantUrgent");
        inuList.setTag("ImportantNotUrgent");
        ninuList.setTag("NotImportantNotUrgent");

        iuTasks = new ArrayList<>();
        niuTasks = new ArrayList<>();
        inuTasks = new ArrayList<>();
        ninuTasks = new ArrayList<>();

        // Fills the first quadrant before the adapters exist; reloadTasks below refills all four
        // from the database anyway.
        tasks = TaskDao.getInstance().getTaskList(1, false);
        if (tasks != null) {
            for (TaskModel taskModel : tasks) {
                iuTasks.add(taskModel);
            }
        } else {
            tasks = new ArrayList<>();
        }

        // Each adapter wraps its quadrant's ArrayList directly, so clearing or adding to that list
        // and then notifying the adapter updates the list view.
        iuAdapter = new TaskAdapter(this, R.layout.simplerow, iuTasks, pendingUndos);
        setupList(iuAdapter, iuTasks, iuList, iuCount, "ImportantUrgent");
        inuAdapter = new TaskAdapter(this, R.layout.simplerow, inuTasks, pendingUndos);
        setupList(inuAdapter, inuTasks, inuList, inuCount, "ImportantNotUrgent");
        niuAdapter = new TaskAdapter(this, R.layout.simplerow, niuTasks, pendingUndos);
        setupList(niuAdapter, niuTasks, niuList, niuCount, "NotImportantUrgent");
        ninuAdapter = new TaskAdapter(this, R.layout.simplerow, ninuTasks, pendingUndos);
        setupList(ninuAdapter, ninuTasks, ninuList, ninuCount, "NotImportantNotUrgent");

        // Keeps each list scrolled to its last row whenever rows are added, so a task dropped or
        // added at the end is visible.
        iuList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        inuList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        niuList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        ninuList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // dragListener is set as the delegate, so the layouts checked in DragListener's
        // ACTION_DROP branch are among the views passed here.
        DragEventDispatcher dragEventDispatcher = new DragEventDispatcher();
        dragEventDispatcher.addTargetViews(inuList, inuList, niuList, ninuList,
                iuLayout, inuLayout, niuLayout, ninuLayout);
        dragEventDispatcher.setDelegate(dragListener);

        findViewById(R.id.iu_tv).setOnClickListener(this);
        findViewById(R.id.inu_tv).setOnClickListener(this);
        findViewById(R.id.niu_tv).setOnClickListener(this);
        findViewById(R.id.ninu_tv).setOnClickListener(this);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // A plain tap on the fab opens NewTaskActivity for ImportantUrgent without going through
        // the sheet animation.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getBaseContext(), NewTaskActivity.class)
                        .putExtra("category", "ImportantUrgent"), 1);
            }
        });

        // The fab is hidden so it does not float over the expanding info sheet; once expanded,
        // onFabAnimationEnd opens AboutActivity.
        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                fab.setVisibility(View.INVISIBLE);
                bottomSheet.expandFab();
            }
        });


        fab.setTag("NewTaskCreation");
        fab.setOnDragListener(dragListener);
        // Each touch event on the fab starts a drag whose clip label and text are the fab's tag
        // "NewTaskCreation" and whose local state is null; that null local state is how
        // DragListener tells a new-task drag from a task move.
        fab.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                ClipData.Item item = new ClipData.Item((CharSequence) view.getTag());

                String[] clipDescription = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};

                ClipData dragData = new ClipData((CharSequence) view.getTag(), clipDescription, item);
                dragShadow = new View.DragShadowBuilder(fab);
                fabSheet.setFab(fab);
                // The fab pulses to 1.2x size three times over 1200 ms and is then hidden, leaving
                // only the drag shadow visible while it is dragged.
                fab.animate()
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setDuration(1200)
                        .setInterpolator(new CycleInterpolator(3))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                fab.setVisibility(View.GONE);
                            }
                        });


                // startDragAndDrop exists only from API 24; DRAG_FLAG_GLOBAL allows the drag to
                // cross window boundaries, while older versions use startDrag with no flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    view.startDragAndDrop(dragData,
                            dragShadow,
                            null,
                            View.DRAG_FLAG_GLOBAL
                    );

                } else {
                    view.startDrag(dragData,
                            dragShadow,
                            null,
                            0);
                }


                dragging = true;
                progressDrawable.start();
                // Returning false leaves the event to the fab's own touch handling, so the click
                // listener above can still fire.
                return false;
            }
        });

        // Loads all four quadrants from the database and sets their visibility before the screen
        // is first drawn.
        reloadTasks(1, iuTasks, iuAdapter);
        reloadTasks(2, inuTasks, inuAdapter);
        reloadTasks(3, niuTasks, niuAdapter);
        reloadTasks(4, ninuTasks, ninuAdapter);
        updateQuadrantViews();
    }

    /**
     * Notify adapters of the changes made to data-set.
     */
    private void notifyAdapters() {
        iuAdapter.notifyDataSetChanged();
        niuAdapter.notifyDataSetChanged();
        inuAdapter.notifyDataSetChanged();
        ninuAdapter.notifyDataSetChanged();
    }

    /**
     * Called when a sheet's fab animation ends.
     */
    @Override
    public void onFabAnimationEnd() {
        // Whichever sheet is expanded decides the launch: bottomSheet opens AboutActivity,
        // fabSheet opens NewTaskActivity for pendingCategory, and after a contraction neither is
        // expanded, so the fab is shown again.
        if (bottomSheet.isFabExpanded()) {
            launchActivity(AboutActivity.class, null);
        } else if (fabSheet.isFabExpanded()) {
            launchActivity(NewTaskActivity.class, pendingCategory);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldDismiss(int position, SwipeDirection direction) {
        // Returns true only for a normal-distance left swipe.
        return direction == SwipeDirection.DIRECTION_NORMAL_LEFT;
    }

    private void showUndoRow(ListView list, int position) {
        // getChildAt indexes only the rows on screen, so the adapter position is shifted by the
        // first visible position; for example, position 7 with position 5 at the top gives child
        // 2, and an off-screen row gives null.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null)
            return;
        TextView textView = (TextView) v.findViewById(R.id.rowTextView);
        textView.setText("Undo");
        v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
    }

    private void setupList(TaskAdapter adapter, ArrayList<TaskModel> taskList, final ListView list, TextView countText, String category) {
        // The TaskAdapter is wrapped in a SwipeActionAdapter that sends swipe callbacks to a
        // listener bound to this list, adapter and category; the list shows the wrapper, not the
        // TaskAdapter itself.
        SwipeActionAdapter undoSwipeAdapater = new SwipeActionAdapter(adapter);
        undoSwipeAdapater.setSwipeActionListener(createSwipeCallback(list, adapter, category));
        undoSwipeAdapater.setDimBackgrounds(true);
        undoSwipeAdapater.setListView(list);
        // Both left distances show row_bg_right behind the row and both right distances show
        // row_bg_left.
        undoSwipeAdapater.addBackground(SwipeDirection.DIRECTION_FAR_LEFT, R.layout.row_bg_right);
        undoSwipeAdapater.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.row_bg_right);
        undoSwipeAdapater.addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.row_bg_left);
        undoSwipeAdapater.addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.row_bg_left);
        list.setDivider(null);
        list.setDividerHeight(0);
        countText.setText(String.valueOf(adapter.getCount()));
        list.setAdapter(undoSwipeAdapater);
        // Click and long-click use two ItemListener instances, but both hold the same task list
        // that backs the adapter.
        list.setOnItemLongClickListener(new ItemListener(taskList));
        list.setOnItemClickListener(new ItemListener(taskList));
    }

    private void reloadCategory(String category) {
        // Re-running setupList gives the list a new SwipeActionAdapter, so every visible row is
        // rebuilt from the adapter's current data; an unknown category only refreshes visibility.
        switch (category) {
            case "ImportantUrgent":
                setupList(iuAdapter, iuTasks, iuList, iuCount, "ImportantUrgent");
                break;
            case "NotImportantUrgent":
                setupList(niuAdapter, niuTasks, niuList, niuCount, "NotImportantUrgent");
                break;
            case "ImportantNotUrgent":
                setupList(inuAdapter, inuTasks, inuList, inuCount, "ImportantNotUrgent");
                break;
            case "NotImportantNotUrgent":
                setupList(ninuAdapter, ninuTasks, ninuList, ninuCount, "NotImportantNotUrgent");
                break;
        }
        updateQuadrantViews();
    }

    @Override
    public boolean hasActions(int position, SwipeDirection direction) {
        // Only directions for which isLeft() or isRight() is true are swipeable.
        if (direction.isLeft() || direction.isRight())
            return true;
        return false;
    }

    @Override
    public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
        // Each swiped position comes with its direction at the same index, but no direction has an
        // action here, so the loop changes nothing.
        for (int i = 0; i < positionList.length; i++) {
            SwipeDirection direction = directionList[i];

            switch (direction) {

                default:
                    break;
            }
        }
    }

    /**
     * Builds the listener each list actually uses; its shouldDismiss does the work, and it
     * captures the list, adapter and category so the swipe acts on the right quadrant.
     */
    private SwipeActionAdapter.SwipeActionListener createSwipeCallback(final ListView list, final TaskAdapter adapter, final String category) {
        return new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position, SwipeDirection direction) {
                if (direction.isLeft() || direction.isRight())
                    return true;
                return false;
            }

            @Override
            public boolean shouldDismiss(int position, SwipeDirection direction) {
                // getItemId gives -1 for a position outside the adapter or an item that is null,
                // and such a swipe is ignored.
                long itemId = adapter.getItemId(position);
                if (itemId == -1) {
                    return false;
                }
                // Left swipes, near or far, delete the task and right swipes complete it; both go
                // through handleSwipe's undo window.
                switch (direction) {
                    case DIRECTION_FAR_LEFT:
                    case DIRECTION_NORMAL_LEFT:
                        handleSwipe(false, list, adapter, category, position, itemId);
                        break;
                    case DIRECTION_FAR_RIGHT:
                    case DIRECTION_NORMAL_RIGHT:
                        handleSwipe(true, list, adapter, category, position, itemId);
                        break;
                }
                // The return value tells SwipeActionAdapter whether to dismiss the row, and only a
                // normal left swipe returns true.
                return direction == SwipeDirection.DIRECTION_NORMAL_LEFT;
            }

            @Override
            public void onSwipe(int[] postionList, SwipeDirection[] directionList) {
            }
        };
    }

    /**
     * The first swipe on a row turns it into "Undo" and schedules the removal for 2 s later. A
     * swipe on a row that already shows "Undo" commits at once. complete == true means a right
     * swipe, which marks the task completed. A left swipe removes it from the database.
     */
    private void handleSwipe(boolean complete, final ListView list, final TaskAdapter adapter, final String category, int position, final long itemId) {
        // An off-screen row gives null, and then nothing is scheduled or committed.
        final String rowText = getRowText(list, position);
        if (TextUtils.isEmpty(rowText)) {
            return;
        }
        // The visible "Undo" text marks a second swipe during the 2 s window.
        if (rowText.equals("Undo")) {
            // Drop this item's pending removal and remove it right away.
            handler.removeCallbacks(pendingUndos.get((int) itemId));
            commitRemoval(complete, adapter, category, itemId);
        } else {
            showUndoRow(list, position);
            Runnable pendingRunnable = new Runnable() {
                public void run() {
                    commitRemoval(complete, adapter, category, itemId);
                }
            };
            // The removal runs 2000 ms from now unless a later swipe commits it first or a tap on
            // the "Undo" row removes this callback.
            handler.postDelayed(pendingRunnable, 2000);
            // Stored under the task id, which makes getView draw this row as "Undo" on later
            // redraws and lets onItemClick find the callback to cancel it.
            pendingUndos.put((int) itemId, pendingRunnable);
        }
    }

    /**
     * Completing comes before removal because removeFromList looks the task up through the
     * adapter. It passes !complete, so a task is either completed or deleted, never
     * both.
     */
    private void commitRemoval(boolean complete, TaskAdapter adapter, String category, long itemId) {
        if (complete)
            completeTask(adapter, itemId);
        removeFromList(adapter, !complete, itemId);
        reloadCategory(category);
    }

    /**
     * Marks a task as completed in the {@link TaskDao}.
     *
     * @param adapter Current task-list adapter.
     * @param taskId  Id of the task to be marked as completed.
     */
    private void completeTask(TaskAdapter adapter, long taskId) {
        // A task no longer in this adapter, for example one already removed, is skipped.
        TaskModel task = adapter.findTaskById(taskId);
        if (task == null) {
            return;
        }
        TaskDao.getInstance().setCompleted(task.getTaskId(), true);
        // The task is re-read after marking it completed, so the reminder check and the notifier
        // see the stored state. The re-read may return null, and that null is passed on to
        // logTaskCompleted.
        task = TaskDao.getInstance().getTaskById(task.getTaskId());
        if (task != null && task.isDueDateSet()) {
            cancelReminder(task);
        }
        analytics.logTaskCompleted(task, "main_screen");
    }

    /**
     * Removes a task from the adapter, deleting it from the {@link TaskDao} first when requested.
     *
     * @param adapter          Current task-list adapter instance.
     * @param deleteFromDatabase Whether the task is also deleted from the {@link TaskDao}.
     * @param taskIdToBeRemove Id of the task to be removed.
     */
    private void removeFromList(TaskAdapter adapter, boolean deleteFromDatabase, long taskIdToBeRemove) {
        // The task is found in this adapter; if it is gone there is nothing to remove and the
        // database is left unchanged.
        TaskModel task = adapter.findTaskById(taskIdToBeRemove);
        if (task == null) {
            return;
        }
        if (deleteFromDatabase) {
            // Only a delete removes the task from the database; a completed task stays there and
            // only leaves this list.
            TaskDao.getInstance().deleteTask(task.getTaskId());

            if (task.isAlarmSet()) {
                cancelReminder(task);
            }
            analytics.logTaskDeleted(task);
        }
        // Clearing the undo entry before the adapter removes the row keeps a later task with a
        // recycled row from being drawn as "Undo".
        pendingUndos.remove(task.getTaskId());
        // ArrayAdapter.remove removes the task from the ArrayList the adapter was built with,
        // which is the quadrant's list field.
        adapter.remove(task);
    }

    /**
     * Loads all tasks which have the provided {@param category}.
     *
     * @param category     Category of the task.
     * @param taskList     Task list to be loaded.
     * @param taskAdapter  Adapter associated with the task-list.
     */
    private void reloadTasks(int category, ArrayList<TaskModel> taskList, TaskAdapter taskAdapter) {
        tasks = TaskDao.getInstance().getTaskList(category, false);
        // The same ArrayList is cleared and refilled rather than replaced, because the adapter
        // keeps a reference to it; when the DAO returns null the quadrant simply ends up empty.
        taskList.clear();
        if (tasks != null) {
            for (TaskModel taskModel : tasks) {
                taskList.add(taskModel);
            }
        }
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels the reminder alarm of a task.
     *
     * @param taskModel Task to cancel the reminder.
     */
    private void cancelReminder(TaskModel taskModel) {
        Intent intent = new Intent(MainActivity.this, AlarmReceiver.class);
        // AlarmManager.cancel matches alarms whose PendingIntent has the same request code and an
        // equal Intent, so the task id is used as the request code and the Intent targets
        // AlarmReceiver.
        PendingIntent sender = PendingIntent.getBroadcast(
                MainActivity.this, taskModel.getTaskId(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private void launchActivity(Class classOrigin, String category) {
        // Uses request code 1, so whatever category the started activity returns is reloaded in
        // onActivityResult; AboutActivity is started with a null category.
        startActivityForResult(new Intent(this, classOrigin).putExtra("category", category), 1);
    }

    private void launchActivityAtPosition(Class classOrigin, String category, int position) {
        // onItemClick passes the task's id, so the "position" extra holds a task id, not a list
        // index.
        startActivityForResult(new Intent(this, classOrigin).putExtra("category", category).putExtra("position", position), 1);
    }

    private String getRowText(ListView list, int position) {
        // Uses the same position-to-child shift as showUndoRow and returns null when the row is
        // off-screen.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null)
            return null;
        TextView textView = v.findViewById(R.id.rowTextView);
        return textView.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Handles drags from both the fab and list rows; the drag's local state is null for a fab drag
     * and the TaskModel for a row drag, and dragging tells the two apart on drop.
     */
    protected class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View view, DragEvent event) {

            if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                return true;
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {

                return true;
            } else if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {

                // Both drag sources use a plain-text clip, and returning false here means this
                // view gets no further events for drags of any other type.
                ClipDescription detail = event.getClipDescription();
                if (detail.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return (true);
                } else {
                    return (false);
                }
            } else if (event.getAction() == DragEvent.ACTION_DROP) {

                // Only a row drag carries a TaskModel; for a fab drag task stays null and
                // prevQuadrant stays -1.
                final TaskModel task = (TaskModel) event.getLocalState();
                int prevQuadrant = -1;
                if (task != null) {
                    prevQuadrant = task.getQuadrant();
                }
                animatorSet.end();
                float posX = event.getX();
                float posY = event.getY();
                // A drop with no task and no fab drag in progress is refused, which later makes
                // ACTION_DRAG_ENDED report an unaccepted drop.
                if (!dragging && task == null) return false;

                // Each quadrant branch either starts new-task creation in that quadrant or moves
                // the dragged task there, returning true in both cases so the drop counts as
                // accepted.
                if (view == iuLayout) {
                    if (dragging) {
                        pendingCategory = "ImportantUrgent";
                        fabSheet.setColor(ContextCompat.getColor(MainActivity.this, R.color.iu_head));
                        // Centres the fab on the drop point before the sheet expands from it.
                        // pendingCategory is read later in onFabAnimationEnd() to open NewTaskActivity.
                        fab.setX(posX - fab.getWidth() / 2);
                        fab.setY(posY - fab.getHeight() / 2);
                        fabSheet.expandFab();
                        dragging = false;
                    } else {
                        // The move is saved to the database, the model is updated, and the task is
                        // appended to the target list; it was already taken off its old list when
                        // the drag began.
                        TaskDao.getInstance().changeCategory(task.getTaskId(), 1);
                        task.setQuadrant(1);
                        iuTasks.add(task);
                        analytics.logTaskMoved(task, prevQuadrant);
                        notifyAdapters();
                        updateQuadrantViews();
                    }
                    return true;
                } else if (view == inuLayout) {
                    if (dragging) {
                        dragging = false;
                        pendingCategory = "ImportantNotUrgent";
                        fabSheet.setColor(ContextCompat.getColor(MainActivity.this, R.color.inu_head));
                        // Drop coordinates are relative to the layout that receives the drop, so
                        // the code adds half the screen width for inuLayout and ninuLayout and
                        // half the screen height for niuLayout and ninuLayout; for example, a drop
                        // at (100, 200) in ninuLayout with a 56 px fab on a 1080x1920 screen puts
                        // the fab at (612, 1132).
                        fab.setX(posX - fab.getWidth() / 2 + screenWidth / 2);
                        fab.setY(posY - fab.getHeight() / 2);
                        fabSheet.expandFab();
                    } else {
                        TaskDao.getInstance().changeCategory(task.getTaskId(), 2);
                        task.setQuadrant(2);

                        inuTasks.add(task);
                        analytics.logTaskMoved(task, prevQuadrant);
                        notifyAdapters();
                        updateQuadrantViews();
                    }
                    return true;
                } else if (view == niuLayout) {
                    if (dragging) {
                        dragging = false;
                        pendingCategory = "NotImportantUrgent";
                        fabSheet.setColor(ContextCompat.getColor(MainActivity.this, R.color.niu_head));
                        fab.setX(posX - fab.getWidth() / 2);
                        fab.setY(posY - fab.getHeight() / 2 + screenHeight / 2);
                        fabSheet.expandFab();
                    } else {
                        TaskDao.getInstance().changeCategory(task.getTaskId(), 3);
                        task.setQuadrant(3);
                        niuTasks.add(task);
                        analytics.logTaskMoved(task, prevQuadrant);
                        notifyAdapters();
                        updateQuadrantViews();
                    }
                    return true;

                } else if (view == ninuLayout) {
                    if (dragging) {
                        dragging = false;
                        pendingCategory = "NotImportantNotUrgent";
                        fabSheet.setColor(ContextCompat.getColor(MainActivity.this, R.color.ninu_head));
                        fab.setX(posX - fab.getWidth() / 2 + screenWidth / 2);
                        fab.setY(posY - fab.getHeight() / 2 + screenHeight / 2);
                        fabSheet.expandFab();
                    } else {
                        TaskDao.getInstance().changeCategory(task.getTaskId(), 4);
                        task.setQuadrant(4);
                        ninuTasks.add(task);
                        analytics.logTaskMoved(task, prevQuadrant);
                        notifyAdapters();
                        updateQuadrantViews();
                    }
                    return true;
                } else if (view.getTag().equals("NewTaskCreation")) {
                    startActivityForResult(new Intent(getBaseContext(), NewTaskActivity.class)
                            .putExtra("category", "ImportantUrgent"), 1);
                    fab.setVisibility(View.VISIBLE);
                    return true;
                } else if (view == fab) {
                    fab = (FloatingActionButton) findViewById(R.id.fab);
                    fab.setVisibility(View.VISIBLE);
                    return true;
                } else if (view == circleView) {
                    fab.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    fab.setVisibility(View.VISIBLE);
                    return false;
                }
            } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {

                // When the drop was not accepted, the fab is shown again after 2 s, and a dragged
                // task, already taken off its list, is put back by reloading the lists.
                if (!event.getResult()) {
                    if (event.getLocalState() != null) {
                        reloadTasks(1, iuTasks, iuAdapter);
                        reloadTasks(2, inuTasks, inuAdapter);
                        reloadTasks(3, niuTasks, niuAdapter);
                        reloadTasks(4, ninuTasks, ninuAdapter);
                        updateQuadrantViews();
                    }
                    // Runs for any unaccepted drop, whether a task or the fab was dragged.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fab.setVisibility(View.VISIBLE);
                        }
                    }, 2000);
                }
                return true;

            } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handles taps and long presses on a quadrant's rows, using the list shared with that
     * quadrant's adapter to map a position to a task.
     */
    class ItemListener implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

        private ArrayList<TaskModel> items = new ArrayList<>();

        ItemListener(ArrayList<TaskModel> list) {
            items = list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView textView = (TextView) view.findViewById(R.id.rowTextView);
            if (textView.getText().toString().equals("Undo")) {
                // The row id is the task id, the same key handleSwipe stored the delayed removal
                // under, so removing it cancels the delete or completion.
                Runnable pendingRunnable = pendingUndos.get((int) id);
                handler.removeCallbacks(pendingRunnable);
                pendingUndos.remove((int) id);
                // Reloading the quadrant redraws the row with its title, because its undo entry is
                // now gone.
                reloadCategory(parent.getTag().toString());
            } else {
                // Any row not showing "Undo" opens TaskViewActivity for that task within the
                // list's category.
                launchActivityAtPosition(TaskViewActivity.class, parent.getTag().toString(), items.get(position).getTaskId());
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            ClipData.Item item = new ClipData.Item(items.get(pos).getTitle());
            String[] clipDescription = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
            // The clip label is the row's displayed title, taken from the ViewHolder that getView
            // stored as the row's tag.
            ClipData dragData = new ClipData(((TaskAdapter.ViewHolder) view.getTag()).titleView.getText(),
                    clipDescription, item);
            View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(view);
            // The task is passed as the drag's local state, which is how DragListener knows which
            // task to move on drop.
            TaskModel task = items.get(pos);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(dragData,
                        dragShadow,
                        task,
                        View.DRAG_FLAG_GLOBAL
                );

            } else {
                view.startDrag(dragData,
                        dragShadow,
                        task,
                        0);
            }
            // The task leaves its quadrant as soon as the drag starts; an accepted drop adds it to
            // the target list, and an unaccepted one reloads every quadrant from the database to
            // put it back.
            items.remove(pos);
            // Marks this drag as a task move, so a drop on a quadrant moves the task instead of
            // starting new-task creation.
            dragging = false;
            updateQuadrantViews();
            notifyAdapters();
            return true;
        }
    }

    /**
     * Adapter for a list view of tasks.
     */
    public static class TaskAdapter extends ArrayAdapter<TaskModel> {
        /**
         * The row layout passed to the constructor, inflated for each new row.
         */
        private int layoutResId;
        private SimpleDateFormat dateFormat;
        /**
         * The activity's shared undo map, read only to decide whether a row is drawn as "Undo".
         */
        private SparseArray<Runnable> pendingUndos;

        TaskAdapter(Context context, int resource, List<TaskModel> objects, SparseArray<Runnable> undos) {
            super(context, resource, objects);
            this.layoutResId = resource;
            // Due dates are stored as text and parsed with this pattern, in the device's default
            // locale.
            dateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
            this.pendingUndos = undos;
        }

        @Override
        public long getItemId(int position) {
            // Returns the task id of the item at the position, or -1 when the position is past the
            // end or the item is null; this id is what swipes, clicks and findTaskById work with.
            if (getCount() > 0 && position < getCount()) {
                TaskModel taskModel = getItem(position);
                return taskModel == null ? -1 : taskModel.getTaskId();
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskModel taskModel = getItem(position);
            // A new row is inflated only when no recycled view is given, and its child views are
            // cached in a ViewHolder set as the row's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.rowTextView);
                viewHolder.colorIndicator = convertView.findViewById(R.id.task_color_indicator_view);
                viewHolder.checkListIndicator = convertView.findViewById(R.id.task_check_list_indicator);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A null item leaves the row as it was last drawn.
            if (taskModel == null) return convertView;
            boolean isCheckListAvailable = taskModel.getCheckList() != null && taskModel.getCheckList().size() > 0;
            boolean indicationAvailable = true;
            String content;
            int indicatorColorResId, bgColorResId = android.R.color.transparent, textColorResId = android.R.color.white;
            // A task with a pending removal is drawn as an accent-coloured "Undo" row with no
            // colour indicator, whatever its due date.
            if (pendingUndos.get(taskModel.getTaskId(), null) != null) {
                indicationAvailable = false;
                indicatorColorResId = android.R.color.transparent;
                content = "Undo";
                bgColorResId = R.color.colorAccent;
            } else {
                Date dueDate, now;
                content = taskModel.getTitle();
                if (taskModel.isDueDateSet()) {
                    now = new Date();
                    try {
                        // Tasks with a due date keep it as text, in the "dd MMM
                        // yyyy, hh:mm a" form. If it does not parse, "now" is used, which gives a
                        // zero difference and the one-day colour.
                        dueDate = dateFormat.parse(taskModel.getDueDate());
                    } catch (ParseException e) {
                        dueDate = new Date();
                    }
                    long diff = dueDate.getTime() - now.getTime();
                    // diff is divided by 86,400,000 ms as a long, so fractions of a day are
                    // dropped before the result becomes a float; for example, a task due in 36
                    // hours gives 1 and one due in 3.5 days gives 3.
                    float dayCount = diff / (24 * 60 * 60 * 1000);
                    // Above 2 whole days gives the more-than-2-day colour, 1 or 2 gives the
                    // two-day colour, and less than 1, which includes overdue tasks, colours both
                    // the indicator and the title text with the one-day colour.
                    if (dayCount > 2) {
                        indicatorColorResId = R.color.more_than_2_day_indicator_color;
                    } else if (dayCount >= 1) {
                        indicatorColorResId = R.color.two_day_indicator_color;
                    } else {
                        indicatorColorResId = R.color.one_day_indicator_color;
                        textColorResId = R.color.one_day_indicator_color;
                    }
                } else {
                    // A task without a due date always gets the other-day colour.
                    indicatorColorResId = R.color.other_day_indicator_color;
                }
            }

            holder.titleView.setText(content);
            holder.titleView.setTextColor(ContextCompat.getColor(parent.getContext(), textColorResId));
            if (indicationAvailable) {
                holder.colorIndicator.setVisibility(View.VISIBLE);
                holder.colorIndicator.setBackgroundColor(ContextCompat.getColor(parent.getContext(), indicatorColorResId));
            } else {
                holder.colorIndicator.setVisibility(View.GONE);
            }
            // The check-list icon appears only when the task's check list is non-null and has at
            // least one entry.
            holder.checkListIndicator.setVisibility(isCheckListAvailable ? View.VISIBLE : View.GONE);
            convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), bgColorResId));

            return convertView;
        }

        TaskModel findTaskById(long taskId) {
            // Scans the rows in order and returns the first whose id equals taskId, or null when
            // no row matches.
            for (int i = 0; i < getCount(); i++) {
                if (getItemId(i) == taskId) return getItem(i);
            }
            return null;
        }

        static class ViewHolder {
            TextView titleView;
            View colorIndicator, checkListIndicator;
        }
    }
}
