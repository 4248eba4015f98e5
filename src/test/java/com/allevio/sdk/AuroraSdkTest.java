package com.allevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.allevio.sdk.appinfo.AppInfo;
import com.allevio.task.AppStatics;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AuroraSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        JobManager.instance().cancelAll();
        clearJobManager();
        AppStatics.reset();
    }

    private static void clearJobManager() throws Exception {
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void initializeCachesAppInfoAndRegistersTheFeedbackJobCreator() throws Exception {
        app.getSharedPreferences("AuroraSDK.AppInfo", Context.MODE_PRIVATE).edit().clear().commit();
        clearJobManager();

        AuroraSdk.getInstance().initialize(app);

        assertEquals("com.allevio.tasks", AppInfo.getPackageName(app));
        assertEquals("1.5.1", AppInfo.getVersionName(app));
        // A FeedbackSyncJob without payload is built by the creator and asks to be retried.
        int id = new JobRequest.Builder("FeedbackSyncJob").setExecutionWindow(1000L, 10000L).build().schedule();
        JobRequest request = JobManager.instance().getJobRequest(id);
        assertEquals(Job.Result.RESCHEDULE, new JobProxy.Common(app, new JobCat("AuroraSdkTest"), id).executeJobRequest(request, null));
    }

    private static void shake(SensorManager sensorManager, Sensor sensor) {
        float[][] steps = {{15, 0, 0}, {-15, 0, 0}, {15, 0, 0}};
        for (float[] values : steps) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
        }
    }

    @Test
    public void shakeOpensFeedbackHomeOnlyWhileEnabled() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        AuroraSdk.getInstance().setShakeEnabled(true);
        shake(sensorManager, accelerometer);
        assertEquals("com.allevio.tasks.aurorasdk.HOME", shadowOf(app).getNextStartedActivity().getAction());

        AuroraSdk.getInstance().setShakeEnabled(false);
        shake(sensorManager, accelerometer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchActivityRejectsUnknownId() {
        assertThrows(IllegalStateException.class, () -> AuroraSdk.getInstance().launchActivity(3, app));
    }
}
