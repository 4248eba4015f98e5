/*
 * Screen for viewing and editing one task, loaded from TaskDao by the id passed in the launching
 * intent. The user can edit the title, pick a due date and then a time through two chained
 * dialogs, and open a checklist fragment stacked over the screen. Leaving through back or the save
 * button writes the fields back through TaskDao and logs the update. If a new time was picked, it
 * also schedules an exact alarm. Several flags, shared across the callbacks, track whether a date
 * was chosen, whether it changed and whether the Done menu item is shown.
 */
package com.allevio.task.ui.activity;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskViewActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * messageView shows the title read-only, and messageEdit replaces it once tapped; which one is
     * visible decides where the saved title comes from.
     */
    private TextView messageView, saveButton, checkListLabel, dateView;
    private EditText messageEdit;
    private TaskModel task;
    /**
     * year, month, day, hour and minute hold the working due time. month is zero-based, as
     * Calendar uses it.
     */
    private int taskId, year, month, day, hour, minute;
    private String category;
    private ImageView calendarIcon, checkListAddIcon;
    private RelativeLayout dateLayout;
    private LinearLayout checkListLayout;
    private Date selectedDate;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    /**
     * hasDueDate is stored as the task's due-date flag and alarmSet as its alarm flag; alarmSet
     * turns true once a time is chosen.
     */
    private boolean hasDueDate = false, dateChanged = false, alarmSet = false, showDoneItem = true;
    private List<CheckListModel> checkListItems;
    private String checkListTitle;
    private CheckListFragment checkListFragment;
    private Bundle checkListAdapterState;

    /**
     * Rounds to the nearest pixel, for example 1 dp at density 2.75 gives 2.75 + 0.5 = 3.25,
     * truncated to 3.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Appends checked and total counts when items exist, so 2 of 5 checked gives "Title [2 / 5]".
     * With a null or empty list only the title shows.
     */
    private void updateCheckListLabel() {
        if (checkListItems != null && checkListItems.size() > 0) {
            int checkedCount = 0;
            for (CheckListModel item : checkListItems) {
                if (item.isChecked()) {
                    checkedCount += 1;
                }
            }
            checkListLabel.setText(String.format(Locale.getDefault(), "%s [%d / %d]",
                    checkListTitle, checkedCount, checkListItems.size()));
        } else {
            checkListLabel.setText(checkListTitle);
        }
    }

    /**
     * The fragment replaces the container content and goes on the back stack, so its presence
     * shows up as a back stack count of 1, which onBackPressed and the toolbar rely on.
     */
    private void openCheckList() {
        checkListFragment = CheckListFragment.newInstance(category, checkListItems, checkListTitle);
        checkListFragment.setOnSaveListener(new CheckListFragment.OnSaveListener() {
            @Override
            public void onSave(List<CheckListModel> check, String note) {
                checkListItems = check;
                checkListTitle = note;
                updateCheckListLabel();
                // With the fragment still on the stack this takes the count == 1 branch, which
                // pops the fragment rather than leaving the screen.
                onBackPressed();
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.display_container, checkListFragment);
        transaction.addToBackStack("check_list_fragment");
        transaction.commit();
    }

    private void showDatePicker() {
        DatePickerFragment.newInstance(year, month, day).show(getSupportFragmentManager(), "date_dialog");
    }

    private void saveTask() {
        // The due date is kept as formatted text, which onCreate parses back again.
        if (hasDueDate)
            task.setDueDate(DateUtils.formatDate(selectedDate));
        // Date fields are stored even when no due date was picked, in which case they hold the
        // rounded default from onCreate.
        task.setDay(day);
        task.setMonth(month);
        task.setYear(year);
        task.setHour(hour);
        task.setMinute(minute);
        task.setAlarmSet(alarmSet);
        task.setCheckList(checkListItems);
        task.setCheckListTitle(checkListTitle);
        task.setDueDateSet(hasDueDate);
        TaskDao.getInstance().updateTask(task);
        // The in-memory task is re-read after the update so analytics and the reminder use the
        // stored copy.
        task = TaskDao.getInstance().getTaskById(taskId);
        analytics.logTaskUpdated(task, checkListAdapterState);

        // The reminder is only rescheduled when a time was picked this session and it differs from
        // the loaded one, so saving an untouched task leaves any existing alarm alone.
        if (alarmSet && dateChanged) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute);
            scheduleReminder(calendar);
        }
    }

    /**
     * Returns true when saving was blocked because the edited title is blank, and false once the
     * task is saved. A title that is only whitespace counts as blank, but a non-blank title is
     * saved untrimmed.
     */
    private boolean validateAndSave() {
        if (messageView.isShown()) {
            task.setTitle(messageView.getText().toString());
            saveTask();
        } else {
            String value = messageEdit.getText().toString().trim();
            if (value.equals("")) {
                Toast.makeText(getBaseContext(),"Please enter the Task",Toast.LENGTH_LONG).show();
                return true;
            } else {
                task.setTitle(messageEdit.getText().toString());
                saveTask();
            }

        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means the checklist fragment is showing. Its list, title and adapter state
        // are copied back before super pops it, and the task is not saved here.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (checkListFragment != null && checkListFragment.getTitle() != null&&checkListItems!= null) {
                checkListItems = checkListFragment.getCheckList();
                checkListTitle = checkListFragment.getTitle();
                checkListAdapterState = checkListFragment.getAdapterState();
                updateCheckListLabel();
            }
        }else {
            // A blank title keeps the user on the screen and skips finish.
            if (validateAndSave())
                return;
            Intent intent=new Intent();
            // The category is returned so the caller can tell which list to refresh.
            intent.putExtra("category", category);
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The calendar icon and the whole date row both open the picker.
            case R.id.task_view_calender:
            case R.id.task_view_date_layout:
                showDatePicker();
                break;
            case R.id.save_button:
                onBackPressed();
                break;
            case R.id.add_check_list_layout:
                openCheckList();
                break;
            case R.id.task_view_message:
                // INVISIBLE makes messageView.isShown() false, which switches validateAndSave to
                // reading messageEdit.
                messageView.setVisibility(View.INVISIBLE);
                messageEdit.setVisibility(View.VISIBLE);
                messageEdit.setText(task.getTitle());
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The close icon pops the checklist when it is open, but otherwise finishes without
        // passing through the save in onBackPressed.
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });

        saveButton = (TextView) findViewById(R.id.save_button);
        messageEdit = (EditText) findViewById(R.id.edit_task_view_message);
        calendarIcon = (ImageView) findViewById(R.id.task_view_calender);
        dateLayout = (RelativeLayout) findViewById(R.id.task_view_date_layout);
        checkListLayout = (LinearLayout) findViewById(R.id.add_check_list_layout);
        checkListLabel = (TextView) findViewById(R.id.check_list_label_text);
        checkListAddIcon = (ImageView) findViewById(R.id.check_list_add_icon);
        messageView = (TextView) findViewById(R.id.task_view_message);
        dateView = (TextView) findViewById(R.id.task_view_date);

        calendarIcon.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Default due time: one hour from now, rounded to the nearest quarter hour
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 60);
        // Worked example: at 10:07 the +60 gives 11:07, mins is 7, below 8, so 7 is taken off for
        // 11:00. At 10:08 mins is 8, so 7 is added for 11:15.
        int mins = calendar.get(Calendar.MINUTE) % 15;
        calendar.add(Calendar.MINUTE, mins < 8 ? -mins : (15 - mins));
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        // The task id arrives under the "position" key and falls back to 0 when absent.
        taskId = intent.getIntExtra("position", 0);

        task = TaskDao.getInstance().getTaskById(taskId);

        // An id with no stored task closes the screen at once, and the return keeps the rest of
        // setup from dereferencing the null task.
        if (task == null) {
            finish();
            return;
        }
        analytics.logTaskViewed(task);
        messageView.setText(task.getTitle());
        if (TextUtils.isEmpty(task.getDueDate())) {
            dateView.setText(R.string.due_date);
        } else {
            dateView.setText(task.getDueDate());
        }

        if (task.getCheckList() != null) {
            checkListItems = task.getCheckList();
        }
        if (!TextUtils.isEmpty(task.getCheckListTitle())) {
            checkListTitle = task.getCheckListTitle();
        }

        hasDueDate = task.isDueDateSet();

        // The stored due date is parsed with this pattern. If parsing fails, the rounded default
        // time stays and dateView keeps the raw stored text.
        SimpleDateFormat defaultDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        Date date = null;
        if (!TextUtils.isEmpty(task.getDueDate())) {
            try {
                date = defaultDateFormat.parse(task.getDueDate());
            } catch (ParseException ignore) {
            }
            if (date != null) {
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTime(date);
                year = mCalendar.get(Calendar.YEAR);
                month = mCalendar.get(Calendar.MONTH);
                day = mCalendar.get(Calendar.DAY_OF_MONTH);
                hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                minute = mCalendar.get(Calendar.MINUTE);
                selectedDate = date;
                dateView.setText(DateUtils.formatDateByPreference(selectedDate));
            }
        }

        updateCheckListLabel();
        alarmSet = task.isAlarmSet();
        messageView.setOnClickListener(this);
        checkListLayout.setOnClickListener(this);

        // The plus icon is a layer list: a box, a vertical line, and a horizontal line wrapped in
        // a RotateDrawable, which must be unwrapped to reach its GradientDrawable. Each layer gets
        // a 1 dp stroke in the category colour.
        LayerDrawable addIconDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.ic_rectangle_plus_icon);
        GradientDrawable rectangleDrawable = (GradientDrawable) addIconDrawable.findDrawableByLayerId(R.id.rectagle_box);
        GradientDrawable verticalLineDrawable = (GradientDrawable) addIconDrawable.findDrawableByLayerId(R.id.vertical_line);
        GradientDrawable horizontalLineDrawable = (GradientDrawable) ((RotateDrawable) addIconDrawable.findDrawableByLayerId(R.id.horizontal_line)).getDrawable();
        int borderWidth = dpToPx(1);
        // Stays 0, a fully transparent colour, if the category matches none of the four cases, and
        // the theming call is skipped then too.
        int borderColor = 0;

        switch (category) {
            case "ImportantUrgent": {
                borderColor = ContextCompat.getColor(this, R.color.iu_head);
                applyPriorityTheme(getString(R.string.IU_head_no_break_text), R.color.iu_head,
                        R.drawable.square, R.drawable.ic_calender_iu, R.drawable.ic_reminder_iu);
            }
            break;
            case "ImportantNotUrgent": {
                borderColor = ContextCompat.getColor(this, R.color.inu_head);
                applyPriorityTheme(getString(R.string.INU_head_no_break_text), R.color.inu_head,
                        R.drawable.inu_square, R.drawable.ic_calender_inu, R.drawable.ic_reminder_inu);
            }
            break;
            case "NotImportantUrgent": {
                borderColor = ContextCompat.getColor(this, R.color.niu_head);
                applyPriorityTheme(getString(R.string.NIU_head_no_break_text), R.color.niu_head,
                        R.drawable.niu_square, R.drawable.ic_calender_niu, R.drawable.ic_reminder_niu);
            }
            break;
            case "NotImportantNotUrgent": {
                borderColor = ContextCompat.getColor(this, R.color.ninu_head);
                applyPriorityTheme(getString(R.string.NINU_head_no_break_text), R.color.ninu_head,
                        R.drawable.ninu_square, R.drawable.ic_calender_ninu, R.drawable.ic_reminder_ninu);
            }
            break;
        }
        rectangleDrawable.setStroke(borderWidth, borderColor);
        verticalLineDrawable.setStroke(borderWidth, borderColor);
        if (horizontalLineDrawable != null) {
            horizontalLineDrawable.setStroke(borderWidth, borderColor);
        }
        if (checkListAddIcon != null) {
            checkListAddIcon.setImageDrawable(addIconDrawable);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The Done item is only offered when no fragment is stacked, so it cannot save
                // while the checklist is open.
                showDoneItem = getSupportFragmentManager().getBackStackEntryCount() == 0;
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.check_list_menu, menu);
        if (!showDoneItem)
            menu.findItem(R.id.check_list_done).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // On platforms before Lollipop, callbacks from a picker that is no longer on screen are
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!view.isShown()) {
                return;
            }
        }
        // Picking a date alone does not set the due date. It opens the time picker, and
        // selectedDate, hasDueDate and alarmSet change only in onTimeSet.
        dateChanged = this.year != year || this.month != monthOfYear || this.day != dayOfMonth;
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.MONTH, monthOfYear);

        String dateText = dateFormat.format(calendar.getTime());
        // The clock style comes from the "time_format" preference, and 24 selects the 24-hour
        // clock while any other value, including the default 12, gives 12-hour.
        int timeValue = PrefsManager.getInstance().getInt("time_format", 12);
        boolean is24Hour = (timeValue == 24);
        TimePickerFragment.newInstance(hour, minute, is24Hour).show(getSupportFragmentManager(), "time_dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Done follows the same path as back, so it validates, saves and finishes.
        if (itemId == R.id.check_list_done && showDoneItem) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a theme changed on another screen is applied when the user
        // returns here. The default is "Theme1".
        String theme = PrefsManager.getInstance().getString("Theme", "Theme1");
        ViewUtils.setViewFlag((CoordinatorLayout) findViewById(R.id.task_view_screen), theme, false);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // OR-ing the earlier flag keeps a date change from onDateSet counted even when the time is
        // left as it was.
        dateChanged = this.hour != hourOfDay || this.minute != minute || dateChanged;
        this.hour = hourOfDay;
        this.minute = minute;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        selectedDate = calendar.getTime();
        dateView.setText(DateUtils.formatDateByPreference(selectedDate));
        hasDueDate = true;
        alarmSet = true;
    }

    /**
     * Colours the toolbar, gives the save button and date row the category background, swaps the
     * calendar icon and sets the toolbar title.
     */
    private void applyPriorityTheme(String titleText, int headerColor, int calendarBg,
                                    int calendarIconRes, int clockIconRes) {
        TextView title = (TextView) this.toolbar.findViewById(R.id.toolbar_title);
        (this.toolbar)
                .setBackgroundColor(getResources().getColor(headerColor));

        saveButton
                .setBackgroundResource(calendarBg);


        dateLayout.setBackgroundResource(calendarBg);

        calendarIcon.setImageDrawable(getResources().getDrawable(calendarIconRes));

        title.setText(titleText);
    }

    private void scheduleReminder(Calendar alarmTime) {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("message", task.getTitle());
        intent.putExtra("category", category);
        intent.putExtra("task_id", taskId);

        // Using the task id as request code gives each task its own PendingIntent.
        // FLAG_CANCEL_CURRENT cancels an earlier one for the same task, so a new time replaces the
        // old alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, task.getTaskId(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From M, setExactAndAllowWhileIdle lets the alarm fire during Doze. From KitKat, set
        // became inexact, so setExact keeps the exact time, and older versions still fire set
        // exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        }
    }
}
