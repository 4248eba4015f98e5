/*
 * Checks what TaskApplication.onCreate leaves behind: the database, the daily greeting alarms,
 * stored prefs, remote-config defaults, the job creator and the initialized SDK. Robolectric has
 * already run onCreate once when a test starts. The second test resets the singletons and calls
 * onCreate again by hand to act as later process starts. Alarms are read back from the
 * AlarmManager shadow. The job creator is reached by reflection into a private JobManager field.
 */
package com.allevio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.allevio.sdk.AuroraSdk;
import com.allevio.sdk.appinfo.AppInfo;
import com.allevio.sdk.jobs.FeedbackSyncJob;
import com.allevio.task.data.TaskDatabase;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;
import com.evernote.android.job.JobManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TaskApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    /** The daily greeting alarms as "type@hour", sorted so morning comes first whichever rings first. */
    private String dailyAlarms() {
        // Each alarm must carry the daily-alarm action and repeat once a day. Its type extra (-1
        // if absent) and trigger hour form "type@hour". The TreeSet sorts and deduplicates them,
        // so "765@9 848@18" comes out the same whichever alarm was scheduled first.
        TreeSet<String> found = new TreeSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals("com.allevio.task.DAILY_ALARM", intent.getAction());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            found.add(intent.getIntExtra("daily_alarm_type", -1) + "@" + at.get(Calendar.HOUR_OF_DAY));
        }
        return String.join(" ", found);
    }

    private static Object createJob(String tag) throws Exception {
        // createJob(String) on the holder in mJobCreatorHolder shows which Job the registered
        // creators return for a tag.
        Field holderField = JobManager.class.getDeclaredField("mJobCreatorHolder");
        holderField.setAccessible(true);
        Object holder = holderField.get(JobManager.instance());
        Method createJob = holder.getClass().getDeclaredMethod("createJob", String.class);
        createJob.setAccessible(true);
        return createJob.invoke(holder, tag);
    }

    @Test
    public void startOpensDatabaseSchedulesGreetingsSetsDefaultsAndInitialisesSdk() throws Exception {
        // The database lives at the app's database path under allevio.task.db, and its task table
        // starts empty.
        assertEquals(app.getDatabasePath("allevio.task.db").getPath(), TaskDatabase.getInstance().getDatabase().getPath());
        try (Cursor tasks = TaskDatabase.getInstance().rawQuery("SELECT * FROM task", null)) {
            assertEquals(0, tasks.getCount());
        }

        // The first start schedules both greeting alarms, sets alarm_started and stores the
        // version code.
        assertEquals("765@9 848@18", dailyAlarms());
        assertTrue(PrefsManager.getInstance().getBoolean("alarm_started", false));
        assertEquals(15100, PrefsManager.getInstance().getInt("app_version", 0));

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config already returns the defaults set at startup: the app list title, two
        // greeting messages and analytics switched on.
        assertEquals("More apps from Example Studio", remoteConfig.getString("app_list_title"));
        assertEquals(2, new JSONObject(remoteConfig.getString("greeting_msg")).getJSONArray("evn_notifi_msg").length());
        assertTrue(new JSONObject(remoteConfig.getString("app_default_config")).getBoolean("analytics_enabled"));

        assertEquals("com.allevio.tasks", AppInfo.getPackageName(app));
        assertEquals("1.5.1", AppInfo.getVersionName(app));
        // The FeedbackSyncJob tag must map to a FeedbackSyncJob so scheduled syncs can run, and
        // the SDK must hold the host's Aurora theme.
        assertTrue(createJob("FeedbackSyncJob") instanceof FeedbackSyncJob);
        assertEquals(R.style.AppTheme_AuroraTheme, AuroraSdk.getInstance().getTheme());
    }

    @Test
    public void laterStartsRescheduleOnlyAfterUpgradeAndRefreshPlacedWidget() throws Exception {
        // Every alarm from the first start is cancelled so the next onCreate can be shown to
        // schedule none.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        // A stored category stands for a placed widget; the next start must broadcast a refresh
        // carrying it, here 3.
        PrefsManager.getInstance().putInt("widget_category_list", 3);
        // Resetting before onCreate acts as a new process over the same prefs and database files.
        AppStatics.reset();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the SDK's shake listener has a sensor to attach to; the
        // later check shows it was detached again.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        app.onCreate();

        // alarm_started and app_version 15100 are kept from the first start: nothing is rescheduled.
        assertEquals("", dailyAlarms());
        Intent refresh = null;
        // If several refresh broadcasts were sent, the last one is kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            refresh = "com.allevio.task.appwidget.ACTION_REFRESH".equals(sent.getAction()) ? sent : refresh;
        }
        assertEquals(3, refresh.getIntExtra("task_category", -1));
        // The SDK's shake listener is registered by initialize and removed again.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(createJob("FeedbackSyncJob") instanceof FeedbackSyncJob);

        // An older build's version reschedules although alarm_started is true.
        PrefsManager.getInstance().putInt("app_version", 15000);
        // A stored version below the current one makes onCreate reschedule both alarms and store
        // the current version again.
        app.onCreate();
        assertEquals("765@9 848@18", dailyAlarms());
        assertEquals(15100, PrefsManager.getInstance().getInt("app_version", 0));
    }
}
