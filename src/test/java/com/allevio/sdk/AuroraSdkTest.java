/*
 * Checks the SDK's shake-to-open switch, what context the shake keeps, and launch by id. Tests add
 * a shadow accelerometer before initializing so the SDK can register its listener on it. They feed
 * it simulated readings, then read started activities and pending intents from the shadows.
 */
package com.allevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.allevio.task.AppStatics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AuroraSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppStatics.reset();
    }

    private static void shake(SensorManager sensorManager, Sensor sensor) {
        // Three readings swinging between +15 and -15 on the x axis, each stamped with the current
        // time, go to every registered listener.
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

        AuroraSdk.getInstance().initialize(app);
        AuroraSdk.getInstance().setShakeEnabled(true);
        shake(sensorManager, accelerometer);
        // While enabled, a shake starts the home screen by its action string, not by class.
        assertEquals("com.allevio.tasks.aurorasdk.HOME", shadowOf(app).getNextStartedActivity().getAction());

        AuroraSdk.getInstance().setShakeEnabled(false);
        // Once disabled, the same shake starts nothing, so the next started activity is null.
        shake(sensorManager, accelerometer);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void initializeWithAnActivityLeavesShakeHoldingOnlyTheApplication() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        AuroraSdk.getInstance().initialize(Robolectric.buildActivity(Activity.class).setup().get());
        shake(sensorManager, accelerometer);
        // The pending intent for the home action with request code 22 is looked up with
        // FLAG_NO_CREATE, which only returns an existing one.
        PendingIntent home = PendingIntent.getActivity(app, 22,
                new Intent("com.allevio.tasks.aurorasdk.HOME"), PendingIntent.FLAG_NO_CREATE);
        // Although initialize got an activity, the pending intent must have been made with the
        // application context.
        assertSame(app, shadowOf(home).getSavedContext());
    }

    @Test
    public void launchActivityRejectsUnknownId() {
        // 3 is not an id that launchActivity accepts, so it throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AuroraSdk.getInstance().launchActivity(3, app));
    }
}
