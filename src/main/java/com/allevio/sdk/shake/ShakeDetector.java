package com.allevio.sdk.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    /* shake */
    private long firstStepTime = 0;
    private int stepCount = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private long lastStepTime;
    private OnShakeListener listener;

    public void setListener(final OnShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Called when sensor values have changed.
     * <p>See {@link SensorManager SensorManager}
     * for details on possible sensor types.
     * <p>See also {@link SensorEvent SensorEvent}.
     *
     * <p><b>NOTE:</b> The application doesn't own the
     * {@link SensorEvent event}
     * object passed as a parameter and therefore cannot hold on to it.
     * The object may be part of an internal pool and may be reused by
     * the framework.
     *
     * @param event the {@link SensorEvent SensorEvent}.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        final float mGap = 10;
        // Change in the summed axes since the last counted step, not a true vector magnitude;
        // after reset the baseline is zero.
        final float acceleration = x + y + z - lastX - lastY - lastZ;

        if (Math.abs(acceleration) > mGap) {
            long currTime = System.currentTimeMillis();

            // The first strong movement starts both the window and the step clock.
            if (firstStepTime == 0) {
                firstStepTime = currTime;
                lastStepTime = currTime;
            }
            long sinceLastStep = currTime - lastStepTime;
            // Steps must come less than 200 ms apart, or the count starts over.
            if (sinceLastStep < 200) {
                lastStepTime = currTime;
                stepCount++;
                lastX = x;
                lastY = y;
                lastZ = z;
                //time from the first shaking
                long totalTime = currTime - firstStepTime;
                // A shake is three or more steps within 400 ms of the first, for example steps at
                // 0, 150 and 300 ms.
                if (stepCount >= 3 && totalTime < 400) {
                    // The listener must be set before the sensor delivers three steps, or this
                    // throws.
                    listener.onShake();
                    reset();
                }
            } else {
                // A gap of 200 ms or more clears everything, so the next strong movement starts a
                // new window.
                reset();
            }
        }
    }

    /**
     * Called when the accuracy of the registered sensor has changed.  Unlike
     * onSensorChanged(), this is only called when this accuracy value changes.
     *
     * <p>See the SENSOR_STATUS_* constants in
     * {@link SensorManager SensorManager} for details.
     *
     * @param sensor   the {@link Sensor}
     * @param accuracy The new accuracy of this sensor, one of
     *                 <code>SensorManager.SENSOR_STATUS_*</code>
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no need to implement
    }

    private void reset() {
        firstStepTime = 0;
        stepCount = 0;
        lastStepTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }


    public interface OnShakeListener {
        void onShake();
    }
}
