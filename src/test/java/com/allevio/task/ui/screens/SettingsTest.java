/*
 * Exercises settings screens opened through AboutActivityTest's start() and open() helpers: the
 * daily reminder switch, its morning and evening sliders, and the time format radio buttons.
 * Alarms are read from the shadowed AlarmManager and told apart by PendingIntent request code, 182
 * for the morning alarm and 276 for the evening one. Sliders are moved by synthetic touch events,
 * so drag position reaches the stored index, the shown hour and the alarm time through the
 * SeekBar's own handling. The time format test checks its effect by opening a fresh
 * TaskViewActivity for each choice.
 */
package com.allevio.task.ui.screens;

import static com.allevio.task.ui.activity.AboutActivityTest.open;
import static com.allevio.task.ui.activity.AboutActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.ui.activity.AboutActivity;
import com.allevio.task.ui.activity.TaskViewActivity;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /**
     * Returns every alarm scheduled in the shadowed AlarmManager, greetings and task reminders
     * alike.
     */
    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Hour of day of the alarm with the given request code. */
    static int alarmHour(int requestCode) {
        for (ScheduledAlarm alarm : alarms()) {
            // Alarms are matched by PendingIntent request code, and the hour is read in the
            // default time zone.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                return at.get(Calendar.HOUR_OF_DAY);
            }
        }
        // A missing alarm fails the test with its code instead of returning a value.
        throw new AssertionError("no alarm " + requestCode);
    }

    /** Presses the slider in the middle, drags it to the given fraction of its track and lets go. */
    static void drag(SeekBar bar, float to) {
        // Presses at the vertical middle; the track excludes left and right padding, so 0 is its
        // left end and 1 its right end, e.g. width 500 with 20 padding each side gives a 460
        // track, a press at 250 and, for 0.3, a release at 158.
        float y = bar.getHeight() / 2f;
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + track / 2f;
        float x = bar.getPaddingLeft() + to * track;
        // All three events share down time t and carry later event times, so the SeekBar treats
        // them as one gesture.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void reminderSwitchTurnsGreetingsOffAndOnAndMorningSliderMovesItsAlarm() {
        View screen = open(start(), "Daily reminder").getView();
        View toggle = screen.findViewById(R.id.daily_notification_enable_switch);
        SeekBar morning = screen.findViewById(R.id.mrng_reminder_time_slider);
        SeekBar evening = screen.findViewById(R.id.eve_reminder_time_slider);
        // Two greeting alarms exist before any change.
        assertEquals(2, alarms().size());

        toggle.performClick();
        assertEquals(0, alarms().size());
        // The fallback is the opposite of the expected value, so the check only passes if false
        // was actually written; the same holds for the true check below.
        assertFalse(PrefsManager.getInstance().getBoolean("daily_notification_enabled", true));
        assertFalse(morning.isEnabled() || evening.isEnabled());

        toggle.performClick();
        assertEquals(2, alarms().size());
        assertTrue(PrefsManager.getInstance().getBoolean("daily_notification_enabled", false));
        assertTrue(morning.isEnabled() && evening.isEnabled());

        drag(morning, 0.3f);
        // A drag to 0.3 of the track lands on index 1, shown as 6:00 AM, and the morning alarm
        // (code 182) moves to hour 6.
        assertEquals(1, PrefsManager.getInstance().getInt("notification_mrng_alarm_index", -1));
        assertEquals("6:00 AM", ((TextView) screen.findViewById(R.id.mrng_reminder_time_text)).getText().toString());
        assertEquals(6, alarmHour(182));
    }

    /** Default hours 9 and 18; slider ends give the first and last hour; the alarm is replaced, not added. */
    @Test
    public void eveningSliderEndsMapToFirstAndLastHour() {
        AboutActivity activity = start();
        assertEquals(9, alarmHour(182));
        assertEquals(18, alarmHour(276));
        SeekBar evening = open(activity, "Daily reminder").getView().findViewById(R.id.eve_reminder_time_slider);

        drag(evening, 0f);
        assertEquals(0, PrefsManager.getInstance().getInt("notification_eve_alarm_index", -1));
        // Index 0 is the evening slider's first hour, 17; index 5 at the far end is 22.
        assertEquals(17, alarmHour(276));
        drag(evening, 1f);
        assertEquals(5, PrefsManager.getInstance().getInt("notification_eve_alarm_index", -1));
        assertEquals(22, alarmHour(276));
        // Moving the evening slider leaves the morning alarm at 9.
        assertEquals(9, alarmHour(182));
        assertEquals(2, alarms().size());
    }

    @Test
    public void timeFormatChoiceDrivesDueDatesInTaskView() {
        TaskModel task = new TaskModel();
        task.setTitle("Dentist");
        // The due date is stored in 12-hour form; only its display is expected to follow the
        // chosen format.
        task.setDueDate("05 Mar 2030, 02:30 PM");
        task.setDueDateSet(true);
        int id = (int) TaskDao.getInstance().saveTask(task);
        View screen = open(start(), "Time format").getView();

        screen.findViewById(R.id.radio_time_24_hours_format).performClick();
        assertEquals(24, PrefsManager.getInstance().getInt("time_format", -1));
        // 02:30 PM reads as 14:30 under the 24-hour choice.
        assertEquals("05 Mar 2030, 14:30", dueDate(id));

        screen.findViewById(R.id.radio_time_12_hours_format).performClick();
        assertEquals(12, PrefsManager.getInstance().getInt("time_format", -1));
        assertEquals("05 Mar 2030, 02:30 PM", dueDate(id));
    }

    static String dueDate(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskViewActivity.class)
                .putExtra("category", "ImportantUrgent").putExtra("position", id);
        // A new activity is built on each call, so its date text is formatted with the preference
        // in force at creation.
        TaskViewActivity view = Robolectric.buildActivity(TaskViewActivity.class, intent).setup().get();
        return ((TextView) view.findViewById(R.id.task_view_date)).getText().toString();
    }
}
