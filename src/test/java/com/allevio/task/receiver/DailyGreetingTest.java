/*
 * Tests the two daily greeting alarms, which are already set when the test application starts and
 * are told apart by their PendingIntent request codes, 182 and 276. Firing an alarm leads to
 * DailyNotificationService being started. runStartedService then builds that service and calls its
 * onHandleIntent by reflection, and reads whatever the shadow NotificationManager now holds. The
 * last test switches the default time zone to one where it is now 23:xx, schedules the alarms, and
 * checks that each one first rings the next day at its hour. It restores the zone afterwards.
 */
package com.allevio.task.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.allevio.task.AppStatics;
import com.allevio.task.service.DailyNotificationService;
import com.allevio.task.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyGreetingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /**
     * Matches on the request code of the alarm's PendingIntent and fails the test if no alarm has
     * it.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + requestCode);
    }

    /** Runs the service the receiver started, as the system would, and returns what it posted. */
    private List<Notification> runStartedService() throws Exception {
        // Idling the main looper delivers the broadcast, so the service start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DailyNotificationService.class.getName(), started.getComponent().getClassName());
        DailyNotificationService service =
                Robolectric.buildIntentService(DailyNotificationService.class, started).create().get();
        // onHandleIntent is not public, so it is reached by reflection; calling it directly runs
        // the work on the test thread.
        Method handle = DailyNotificationService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void morningAlarmPostsGreetingThatOpensMain() throws Exception {
        alarms.fireAlarm(alarm(182));
        List<Notification> posted = runStartedService();

        assertEquals(1, posted.size());
        Notification greeting = posted.get(0);
        assertEquals("Good Morning", greeting.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(greeting.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Good Morning..! "));
        // The wake lock taken for the work has been released by the time the service returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Sending the content intent starts MainActivity.
        greeting.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Both greetings are wake-up alarms; an alarm without a known type posts nothing. */
    @Test
    public void wakeUpAlarmsEveningGreetingAndUnknownType() throws Exception {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(182).getType());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(276).getType());

        // This broadcast carries the action but no greeting type, so the service starts and posts
        // nothing.
        app.sendBroadcast(new Intent("com.allevio.task.DAILY_ALARM"));
        assertEquals(0, runStartedService().size());

        alarms.fireAlarm(alarm(276));
        Notification greeting = runStartedService().get(0);
        assertEquals("Good Evening", greeting.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(greeting.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Good Evening..! "));
    }

    /** Set or reset late in the evening, past every greeting hour, each alarm first rings tomorrow at its hour. */
    @Test
    public void alarmsSetAfterTheirHourFirstRingTomorrow() {
        // Worked example for the offset: at 14:37 UTC, now % day - now % hour is 14 hours, so the
        // offset is 9 hours and the local time is 23:37.
        long hour = 3_600_000L, day = 24 * hour, now = System.currentTimeMillis();
        long offset = 23 * hour - (now % day - now % hour); // a zone where it is now 23:xx
        TimeZone zone = TimeZone.getDefault();
        // At 02:xx UTC the offset would be 21 hours, beyond the 12-hour range, so one day is taken
        // off, giving -3 hours; local time is then 23:xx on the previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * hour ? offset - day : offset), "Late"));
        try {
            DailyNotificationReceiver receiver = new DailyNotificationReceiver();
            receiver.scheduleDailyAlarms(app);
            receiver.rescheduleAlarm(app, 848, 4);
            Calendar ring = Calendar.getInstance();
            int[][] expected = {{182, 9}, {276, 21}};
            for (int[] codeAndHour : expected) {
                long at = alarm(codeAndHour[0]).triggerAtTime;
                // At 23:xx both 9:00 and 21:00 have passed today, so each trigger must fall within
                // the next 24 hours, on the following day.
                assertTrue(at > now && at <= now + day);
                ring.setTimeInMillis(at);
                assertEquals(codeAndHour[1], ring.get(Calendar.HOUR_OF_DAY));
            }
        } finally {
            // The default zone is process-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }
}
