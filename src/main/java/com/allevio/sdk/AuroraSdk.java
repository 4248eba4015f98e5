package com.allevio.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evernote.android.job.JobManager;
import com.allevio.sdk.appinfo.AppInfo;
import com.allevio.sdk.jobs.factory.FeedbackJobCreator;
import com.allevio.sdk.shake.ShakeDetector;
import com.allevio.sdk.util.IntentLauncher;
import com.allevio.sdk.util.Logger;

import java.util.Locale;

/**
 * Main class of the SDK and can be instantiated using {@link #getInstance()}.
 */


public final class AuroraSdk {

    /**
     * The singleton keeps only the application context, taken in initialize, so it does not hold
     * an activity past its lifetime.
     */
    @SuppressLint("StaticFieldLeak")
    private static AuroraSdk sInstance = null;
    private Context context;

    /**
     * Shared array, so a caller that writes into the result of getActivityIds changes the default
     * for every instance.
     */
    private static final int[] defaultValues = {0, 1};

    private int[] activityIds = defaultValues;

    private ShakeDetector shakeDetector;
    private boolean shakeEnabled = true;
    private static String apiKey = null;

    private int theme;

    private AuroraSdk() {
    }

    /**
     * Returns a new instance of {@link AuroraSdk}.
     * If an instance is already available, it will be returned instead.
     *
     * @return AuroraSdk instance
     */
    public static AuroraSdk getInstance() {

        // Lazy creation with no locking; the first calls are expected on the main thread.
        if (sInstance == null) {
            sInstance = new AuroraSdk();
        }
        return sInstance;
    }

    /**
     * Sets the theme of the application
     *
     * @param themeResId try passing R.style.AuroraTheme
     */
    public void setTheme(int themeResId) {
        this.theme = themeResId;
    }

    /**
     * The theme in which the application UI will be rendered
     *
     * @return int
     */
    public int getTheme() {
        return theme;
    }

    /**
     * Returns the API key for this application in which it runs.
     *
     * @return String
     */
    public String getApiKey() {
        return apiKey;
    }


    /**
     * Disable Shake
     *
     * @param context context
     */
    private void disableShake(Context context) {
        Logger.info("disableShake");

        // Nothing is registered, so there is nothing to unregister.
        if (shakeDetector == null) {
            return;
        }

        // Get an instance of the SensorManager
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager == null) {
            return;
        }

        mSensorManager.unregisterListener(shakeDetector);
        // Cleared so a later enableShake starts a fresh detector with reset step state.
        shakeDetector = null;
    }

    /**
     * Starts to observe the motion event
     * <p>
     * If this is enabled, a shake event on the device will bring up the feedback activity
     *
     * @param context context
     */
    private void enableShake(final Context context) {

        Logger.info("initShake");

        // Get an instance of the SensorManager
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager == null) {
            return;
        }

        // A detector already registered stays the only one, so enabling twice still leaves a single
        // listener for disableShake to unregister.
        if (shakeDetector != null) {
            return;
        }

        shakeDetector = new ShakeDetector();
        mSensorManager.registerListener(shakeDetector,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);

        // The listener is set after registration; the detector needs three fast steps before it
        // calls it, so early events cannot reach a null listener.
        shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                Logger.info("AuroraSDK", "onShake");
                // call aurora
                IntentLauncher.getInstance().launchHome(context);
            }
        });
    }

    /**
     * The list of activity ids to which the SDK can be redirected
     *
     * @return int[]
     */
    public int[] getActivityIds() {
        return activityIds;
    }

    /**
     * Set the shake event enable
     *
     * @param enable whether a shake opens the SDK
     */
    public void setShakeEnabled(boolean enable) {

        Logger.info("AuroraSDK", "setShakeEnable : " + enable);

        shakeEnabled = enable;

        // Relies on initialize having set context first; before that a null context reaches
        // getSystemService.
        if (shakeEnabled) {
            enableShake(context);
        } else {
            disableShake(context);
        }
    }

    /**
     * Allows user to launch the SDK activities through code
     *
     * @param activityId activityId
     * @param context    context
     */
    public void launchActivity(int activityId, Context context) {

        // Ids 1 and 2 are the only launchable screens; anything else throws.
        switch (activityId) {
            case 1:
                IntentLauncher.getInstance().launchHome(context);
                break;
            case 2:
                IntentLauncher.getInstance().launchSupport(context);
                break;
            default:
                throw new IllegalStateException(String.format(Locale.ENGLISH, "Activity ID %d is not valid", activityId));
        }
    }

    /**
     * Initializes the SDK before using it
     *
     * @param context context
     */
    public void initialize(Context context) {

        Logger.configure("AuroraSDK", true);

        // Resets any theme set before initialize, so setTheme must be called afterwards to take
        // effect.
        theme = R.style.AuroraTheme;

        // Cache the app info
        AppInfo.storeAppInfo(context);

        // Stored after storeAppInfo, which only needs the context passed in.
        this.context = context.getApplicationContext();
        // The creator must be registered before any scheduled FeedbackSyncJob runs, or its tag
        // cannot be turned into a job.
        JobManager.create(context).addJobCreator(new FeedbackJobCreator());

        // Setup shake
        enableShake(this.context);
    }
}
