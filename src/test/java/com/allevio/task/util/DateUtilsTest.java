/*
 * Checks the default due time that both task screens' date and time pickers open with, and how
 * DateUtils reads midnight in 24-hour form. The local clock is shifted by replacing the JVM
 * default time zone, not the system time, and the zone is restored after each test. Each expected
 * date is built from the same shifted clock, so day, month and year roll over with it.
 */
package com.allevio.task.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.allevio.task.AppStatics;
import com.allevio.task.data.repository.TaskDao;
import com.allevio.task.model.TaskModel;
import com.allevio.task.ui.activity.NewTaskActivity;
import com.allevio.task.ui.activity.TaskViewActivity;
import com.allevio.tasks.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * JUnit creates a fresh instance for each test, so this captures the zone before any test
     * replaces it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        AppStatics.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button on the newest dialog, then idles so the dialog that follows can open.
     */
    private static void ok(int button) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Moves the local clock (through the default time zone) so that one hour from now reads
     * hh:minute:30, opens the screen's date and time pickers, and checks that they start at the
     * hour plus the expected minutes.
     */
    private void assertDefaultDue(Class<? extends Activity> screen, Intent intent, int dateLayout, int minute, int expectedMinutes) {
        // Adding an hour leaves the remainder unchanged, so this is the milliseconds into the
        // current UTC hour, e.g. 2,530,000 at 10:42:10.
        long inHour = Math.floorMod(System.currentTimeMillis() + 3_600_000L, 3_600_000L);
        // Stays within one hour either way, so the int cast cannot overflow; for minute 8 at
        // 10:42:10 UTC it is 480,000 + 30,000 − 2,530,000 = −2,020,000 ms, so local time reads
        // 10:08:30, which leaves half a minute before the local minute changes.
        TimeZone.setDefault(new SimpleTimeZone((int) (minute * 60_000L + 30_000L - inHour), "test"));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.HOUR_OF_DAY, 1);
        expected.set(Calendar.MINUTE, 0);
        // Adding rather than setting lets 60 roll into the next hour, and into the next day past
        // midnight.
        expected.add(Calendar.MINUTE, expectedMinutes);

        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(dateLayout).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String at = screen.getSimpleName() + " at :" + minute;
        // The message names the screen and minute so that a failing case can be identified.
        assertEquals(at, expected.get(Calendar.DAY_OF_MONTH), shadowOf(date).getDayOfMonth());
        assertEquals(at, expected.get(Calendar.MONTH), shadowOf(date).getMonthOfYear());
        assertEquals(at, expected.get(Calendar.YEAR), shadowOf(date).getYear());
        ok(DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(at, expected.get(Calendar.HOUR_OF_DAY), shadowOf(time).getHourOfDay());
        assertEquals(at, expected.get(Calendar.MINUTE), shadowOf(time).getMinute());
    }

    @Test
    public void defaultDueTimeIsAnHourAheadRoundedToTheNearestQuarterHour() {
        TaskModel task = new TaskModel();
        task.setTitle("Pay rent");
        task.setQuadrant(1);
        int id = (int) TaskDao.getInstance().saveTask(task);
        Intent newTask = new Intent().putExtra("category", "ImportantUrgent");
        Intent taskView = new Intent().putExtra("category", "ImportantUrgent").putExtra("position", id);
        // remainder 7 rounds down, 8 rounds up, and rounding up past :59 moves to the next hour
        int[][] cases = {{7, 0}, {8, 15}, {53, 60}};
        // At :53:30 one hour ahead is (hh+1):53, which rounds to (hh+2):00, matching the expected
        // hour+1 at :00 plus 60.
        for (int[] c : cases) {
            assertDefaultDue(NewTaskActivity.class, newTask, R.id.new_task_date_layout, c[0], c[1]);
            assertDefaultDue(TaskViewActivity.class, taskView, R.id.task_view_date_layout, c[0], c[1]);
        }
    }

    @Test
    public void midnightReadsAs00In24HourFormAndTheDisplayFormIsNotRead() {
        Calendar midnight = Calendar.getInstance();
        // set() keeps the current seconds and milliseconds, which don't appear in minute-level
        // text.
        midnight.set(2031, Calendar.MARCH, 5, 0, 5);
        // The round trip through formatDate must print hour 0 as 00, not as 12 or 24.
        assertEquals("05 Mar 2031, 00:05", DateUtils.convertDateString(DateUtils.formatDate(midnight.getTime()), true));
        // text in the 24 h display form is not the stored form and is not read
        assertNull(DateUtils.convertDateString("05 Mar 2031, 14:30", false));
    }
}
