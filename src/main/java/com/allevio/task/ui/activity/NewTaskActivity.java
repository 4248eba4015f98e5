/*
 * Builds the screen for creating one task in a category taken from the launching intent, then
 * saves the task and optionally schedules its reminder. onCreate reads the category and sets the
 * toolbar title, priority number and colours, and seeds a default due time. The date picker feeds
 * onDateSet, which opens the time picker; onTimeSet then fixes mDate and marks the due time as
 * set. The checklist is edited in CheckListFragment on the back stack and copied back through
 * setCheckListDetails on save or on back. closeActivity copies every field into the TaskModel,
 * stores it through TaskDao, schedules an alarm when a time was set, and returns the category as
 * the result.
 */
package com.allevio.task.ui.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.CheckListModel;
import com.allevio.task.model.TaskModel;
import com.allevio.task.receiver.AlarmReceiver;
import com.allevio.task.ui.screens.CheckListFragment;
import com.allevio.task.ui.widget.DatePickerFragment;
import com.allevio.task.ui.widget.TimePickerFragment;
import com.allevio.task.util.DateUtils;
import com.allevio.task.util.ViewUtils;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewTaskActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Root layout passed to ViewUtils.setViewFlag in onStart together with the theme name.
     */
    private CoordinatorLayout snackBarView;
    /**
     * New model created in onCreate; closeActivity fills it, saves it, and then replaces it with
     * the copy reloaded by id.
     */
    private TaskModel task;
    private EditText taskName;
    private TextView checkListCounterText;
    private ImageView calenderView;
    private TextView dateTextView;
    private TextView saveButton;
    private RelativeLayout dateLayout;

    //for db
    private String category;
    /**
     * Shown as the checklist heading until the fragment returns another title; it is stored on the
     * task even when the checklist is empty.
     */
    private String checkListTitle = "Checklist";
    /**
     * Stays null until the checklist fragment hands back a list; closeActivity only stores it on
     * the task when it has at least one item.
     */
    private List<CheckListModel> checkListModelList;

    /**
     * Formats the picked date in onDateSet, always with US month names.
     */
    private SimpleDateFormat mSimpleDateFormat=new SimpleDateFormat("dd MMM yyyy",Locale.US);

    //for date time
    private int year, month, day, hour, minute;
    /**
     * Full due moment built in onTimeSet; it is only read when mTimeSet is true.
     */
    private Date mDate;
    /**
     * Becomes true only after a time is picked, so choosing a date and then cancelling the time
     * picker saves the task without a due date or alarm.
     */
    private boolean mTimeSet = false;
    /**
     * Quadrant number 1 to 4, set from the category in onCreate; it stays 0 for an unknown
     * category.
     */
    private int mPriority = 0;
    private String mTitle;
    /**
     * Adapter state taken from the checklist fragment when leaving it by back, and passed to
     * analytics when the task is saved.
     */
    private Bundle mAdapterState;

    /**
     * True while the fragment back stack is empty; onCreateOptionsMenu and onOptionsItemSelected
     * read it to decide on the done item.
     */
    private boolean isCheckListNull= true;
    private CheckListFragment mCheckListFragment;

    /**
     * Hides the keyboard, opens a new CheckListFragment seeded with the current list and title,
     * and puts it on the back stack so that back returns here.
     */
    private void showCheckList() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(taskName.getWindowToken(), 0);
        mCheckListFragment = CheckListFragment.newInstance(category,checkListModelList,checkListTitle);
        mCheckListFragment.setOnSaveListener(new CheckListFragment.OnSaveListener() {
            @Override
            public void onSave(List<CheckListModel> checkList, String title) {
                // The save callback stores the list first and then pops the fragment through
                // onBackPressed, which copies the fragment's list and title again.
                setCheckListDetails(checkList,title);
                onBackPressed();
            }
        });
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.display_container, mCheckListFragment);
        fragmentTransaction.addToBackStack("check_list_fragment");
        fragmentTransaction.commit();
        // Set here as well as in the back stack listener, so the menu is rebuilt right away.
        isCheckListNull = false;
        invalidateOptionsMenu();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_task;
    }

    /**
     * Copies the picker fields and checklist into the task, saves it, and ends the activity with
     * the category as result data.
     */
    private void closeActivity() {
        task.setYear(year);
        task.setMonth(month);
        task.setDay(day);
        task.setHour(hour);
        task.setMinute(minute);
        // Date and time fields are written even when no time was picked; they then hold the
        // default from onCreate.
        task.setDueDateSet(mTimeSet);
        task.setQuadrant(mPriority);
        if (mTimeSet) {
            String taskDueDate = DateUtils.formatDate(mDate);
            task.setDueDate(taskDueDate);
        }
        task.setTitle(taskName.getText().toString());
        task.setAlarmSet(mTimeSet);
        if (checkListModelList != null && checkListModelList.size() > 0) {
            task.setCheckList(checkListModelList);
        }
        task.setCheckListTitle(checkListTitle);
        // The returned row id becomes the task id, and the task is reloaded so the alarm uses the
        // stored record's title and id.
        long id = TaskDao.getInstance().saveTask(task);
        task.setTaskId((int) id);
        task=TaskDao.getInstance().getTaskById((int) id);
        if (mTimeSet) {
            // calendar.set leaves seconds and milliseconds at their current values, so the alarm
            // time carries the seconds of the moment of saving.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year,
                    month,
                    day,
                    hour,
                    minute);
            alarmSchedule(calendar);
        }
        // analytics is a field of BaseActivity.
        analytics.logTaskCreated(task,mAdapterState);

        // The result carries the category under the key category.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("category",category);
        setResult(RESULT_OK,resultIntent);
        finish();
    }

    private void showDateDialog() {
        DatePickerFragment.newInstance(year, month, day).show(getSupportFragmentManager(), "date_dialog");
    }

    /**
     * With the checklist fragment open (one back stack entry), back copies its list, title and
     * adapter state before popping it, and does nothing if the fragment or its data is null. On
     * the main screen, a non-empty task name saves the task first, while an empty name just closes
     * without saving.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (mCheckListFragment == null || mCheckListFragment.getCheckList() == null || mCheckListFragment.getTitle() == null) {
                return;
            }
            setCheckListDetails(mCheckListFragment.getCheckList(),mCheckListFragment.getTitle());
            mAdapterState = mCheckListFragment.getAdapterState();
        } else if (!TextUtils.isEmpty(taskName.getText().toString()) && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // closeActivity already calls finish, and super.onBackPressed still runs after it.
            closeActivity();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_check_list_layout:
                showCheckList();
                break;
            case R.id.new_task_date_layout:
                showDateDialog();
                break;
            // Tapping this view behaves like back, so a named task is saved.
            case R.id.imageView:
                onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard open for typing the name.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        taskName = findViewById(R.id.new_task_message);
        taskName.requestFocus();
        calenderView = findViewById(R.id.new_task_calender);
        dateTextView = findViewById(R.id.new_task_date);
        checkListCounterText = findViewById(R.id.check_list_counter_text);
        saveButton = findViewById(R.id.save_button);
        dateLayout = findViewById(R.id.new_task_date_layout);
        snackBarView = findViewById(R.id.new_task_layout);
        ImageView checklistIcon = findViewById(R.id.check_list_add_icon);
        LinearLayout addCheckListLayout = findViewById(R.id.add_check_list_layout);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);

        if (addCheckListLayout != null) {
            addCheckListLayout.setOnClickListener(this);
        }

        task = new TaskModel();
        final Intent intent=getIntent();
        // Without a category extra the task goes to ImportantUrgent.
        if(intent.hasExtra("category")){
            category = intent.getStringExtra("category");
        }
        else{
            category = "ImportantUrgent";
        }
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        // The close icon leaves the checklist through onBackPressed, but finishes the main screen
        // directly without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getSupportFragmentManager().getBackStackEntryCount() == 1){
                    onBackPressed();
                }else {
                    finish();
                }
            }
        });
        // The plus icon is a layer list whose box and two line layers get a 1 dp stroke in the
        // category colour below.
        Drawable addIconDrawable = ContextCompat.getDrawable(this, R.drawable.ic_rectangle_plus_icon);

        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) addIconDrawable).findDrawableByLayerId(R.id.rectagle_box);
        GradientDrawable verticalLine = (GradientDrawable) ((LayerDrawable) addIconDrawable).findDrawableByLayerId(R.id.vertical_line);
        RotateDrawable horizontalLine = (RotateDrawable) ((LayerDrawable) addIconDrawable).findDrawableByLayerId(R.id.horizontal_line);
        GradientDrawable horizontalLineGradient=(GradientDrawable)horizontalLine.getDrawable();

        int px = dpToPx(1);
        int color;
        // Each known category sets its title, a priority from 1 to 4, the toolbar colour, calendar
        // icon and background shape; any other value leaves the title unset, the priority 0 and
        // the stroke colour 0.
        switch (category) {
            case "ImportantUrgent":
                mTitle = "IMPORTANT URGENT";
                mPriority=1;
                color= ResourcesCompat.getColor(getResources(), R.color.iu_head, getTheme());
                Drawable calenderDrawableIU=ResourcesCompat.getDrawable(getResources(),R.drawable.ic_calender_iu,getTheme());
                Drawable reminderDrawableIU= ResourcesCompat.getDrawable(getResources(),R.drawable.ic_reminder_iu,getTheme());
                setDisplayBg(color,calenderDrawableIU,reminderDrawableIU,R.drawable.square);
                break;

            case "ImportantNotUrgent":
                mTitle = "IMPORTANT NOT URGENT";
                mPriority=2;
                color=ResourcesCompat.getColor(getResources(),R.color.inu_head, getTheme());
                Drawable calenderDrawableINU=ResourcesCompat.getDrawable(getResources(),R.drawable.ic_calender_inu,getTheme());
                Drawable reminderDrawableINU= ResourcesCompat.getDrawable(getResources(),R.drawable.ic_reminder_inu,getTheme());
                setDisplayBg(color,calenderDrawableINU,reminderDrawableINU,R.drawable.inu_square);
                break;

            case "NotImportantUrgent":
                mTitle = "NOT IMPORTANT URGENT";
                mPriority=3;
                color=ResourcesCompat.getColor(getResources(),R.color.niu_head, getTheme());
                Drawable calenderDrawableNIU=ResourcesCompat.getDrawable(getResources(),R.drawable.ic_calender_niu, getTheme());
                Drawable reminderDrawableNIU= ResourcesCompat.getDrawable(getResources(),R.drawable.ic_reminder_niu,getTheme());
                setDisplayBg(color,calenderDrawableNIU,reminderDrawableNIU,R.drawable.niu_square);
                break;

            case "NotImportantNotUrgent":
                mTitle = "NOT IMPORTANT NOT URGENT";
                mPriority=4;
                color=ResourcesCompat.getColor(getResources(),R.color.ninu_head, getTheme());
                Drawable calenderDrawableNINU=ResourcesCompat.getDrawable(getResources(),R.drawable.ic_calender_ninu,getTheme());
                Drawable reminderDrawableNINU= ResourcesCompat.getDrawable(getResources(),R.drawable.ic_reminder_ninu,getTheme());
                setDisplayBg(color,calenderDrawableNINU,reminderDrawableNINU,R.drawable.ninu_square);
                break;

            default:
                color = 0;
                break;
        }
        shape.setStroke(px, color);
        verticalLine.setStroke(px, color);
        if (horizontalLineGradient != null) {
            horizontalLineGradient.setStroke(px,color);
        }

        if (checklistIcon != null) {
            checklistIcon.setImageDrawable(addIconDrawable);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText(mTitle);

        // Default due time: one hour from now, rounded to the nearest quarter hour
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 60);
        int currentMinute = c.get(Calendar.MINUTE);
        // For example, at 10:07 the time becomes 11:07; the remainder 7 is below 8, so it rounds
        // down to 11:00. At 10:08 the remainder 8 rounds up by 7 to 11:15, and Calendar carries
        // any hour or day overflow.
        int indicator = currentMinute % 15;
        if (indicator < 8) {
            int difference = indicator;
            c.add(Calendar.MINUTE, -difference);
        } else {
            int difference = 15 - indicator;
            c.add(Calendar.MINUTE, difference);
        }
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        c.get(Calendar.AM_PM);

        // The label shows the placeholder text until onTimeSet replaces it.
        dateTextView.setText(R.string.due_date);
        if (dateLayout != null) dateLayout.setOnClickListener(this);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name only shows a toast and nothing is saved.
                    if (TextUtils.isEmpty(taskName.getText().toString())) {
                        Toast.makeText(getBaseContext(), "Please enter the task name", Toast.LENGTH_LONG).show();
                    } else {
                        closeActivity();
                    }
                }
            });
        }
        // Keeps isCheckListNull in step with the back stack and rebuilds the menu whenever the
        // fragment is added or popped.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                isCheckListNull = getSupportFragmentManager().getBackStackEntryCount() == 0;
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * The done item is hidden while the checklist fragment is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.check_list_menu, menu);
        if (!isCheckListNull) {
            menu.findItem(R.id.check_list_done).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
        // Below Lollipop the callback is ignored when the picker is not on screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !datePicker.isShown()) return;
        // The date is stored at once, but mTimeSet only turns true once a time is chosen.
        year = y;
        month = m;
        day = d;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, y);
        c.set(Calendar.DATE, d);
        c.set(Calendar.MONTH, m);
        String pickedDateText = mSimpleDateFormat.format(c.getTime());
        // The time picker uses 24 hour mode only when the time_format preference equals 24; when
        // the preference is missing it defaults to 12.
        boolean is24HourFormat =
                PrefsManager.getInstance().getInt("time_format", 12) == 24;
        // Opens seeded with the current hour and minute, which hold the rounded default until a
        // time is picked.
        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(hour, minute, is24HourFormat);
        timePickerFragment.show(getSupportFragmentManager(), "time_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item acts only while no fragment is on the back stack, as a back press that
        // saves a named task.
        if (item.getItemId() == R.id.check_list_done && isCheckListNull) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme name defaults to Theme1 when unset.
        String appTheme = PrefsManager.getInstance().getString("Theme", "Theme1");
        ViewUtils.setViewFlag(snackBarView, appTheme, false);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hrOfDay, int minute) {

        hour = hrOfDay;
        this.minute = minute;
        // Calendar.getInstance keeps the current seconds, so mDate carries them.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.DATE, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        mDate = c.getTime();

        dateTextView.setText(DateUtils.formatDateByPreference(mDate));
        mTimeSet = true;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 1 dp gives 2.75 + 0.5 = 3.25, so 3 px.
     */
    private int dpToPx(int dp) {
        Resources resources = getResources();
        float px = dp * (resources.getDisplayMetrics().density);
        return (int) (px + 0.5f);
    }

    /**
     * Applies the category colour to the toolbar, sets the calendar icon, and uses the given
     * drawable as the background of the save button and the date row.
     */
    private void setDisplayBg(int mColor,Drawable calenderDrawable,Drawable reminderDrawable, int gradientId) {
        toolbar.setBackgroundColor(mColor);
        calenderView.setImageDrawable(calenderDrawable);
        saveButton.setBackgroundResource(gradientId);
        dateLayout.setBackgroundResource(gradientId);
    }

    /**
     * Stores the list and title and updates the counter; for example, the title Groceries with 2
     * of 5 items checked reads "Groceries [2 / 5]", and an empty list shows only the title.
     */
    private void setCheckListDetails(List<CheckListModel> checkList, String checkListTitle) {
        checkListModelList =checkList;
        this.checkListTitle = checkListTitle;
        if (checkListModelList.size() > 0) {
            int checked = 0;
            for (CheckListModel checkListModel : checkListModelList) {
                if (checkListModel.isChecked()) {
                    checked++;
                }
            }
            checkListCounterText.setText(String.format(Locale.getDefault(), "%s [%d / %d]", this.checkListTitle, checked, checkListModelList.size()));
        } else {
            checkListCounterText.setText(this.checkListTitle);
        }
    }

    /**
     * Sets a wake-up alarm at the given time that broadcasts to AlarmReceiver with the task title,
     * category and id.
     */
    private void alarmSchedule(Calendar calendar) {
        Intent myIntent = new Intent(this, AlarmReceiver.class);
        myIntent.putExtra("message", task.getTitle());
        myIntent.putExtra("category", category);
        myIntent.putExtra("task_id", task.getTaskId());
        // Using the task id as request code with FLAG_CANCEL_CURRENT means a later alarm for the
        // same id, such as a snooze, replaces this one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, task.getTaskId(), myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Uses exact timing that also fires while idle on Marshmallow and up, exact timing from
        // KitKat, and the plain set call on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
        }
    }
}
