package com.allevio.task;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test, but the app's singletons are static and
 * outlive it: tests call {@link #reset()} after each test so that the next TaskApplication.onCreate
 * opens its own database, preferences and job manager again.
 */
public final class AppStatics {

    private static final String[] HOLDERS = {
            "com.allevio.task.TaskApplication", "com.allevio.task.util.prefs.PrefsManager",
            "com.allevio.task.data.TaskDatabase", "com.allevio.task.data.repository.TaskDao",
            "com.allevio.task.data.repository.CheckListTable", "com.allevio.task.data.repository.NoSqlTable",
            "com.allevio.task.analytics.TaskAnalytics", "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
            "com.google.firebase.analytics.FirebaseAnalytics", "com.evernote.android.job.JobManager"};

    private AppStatics() {
    }

    public static void reset() throws Exception {
        for (String holder : HOLDERS) {
            Field field = Class.forName(holder).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field sdk = Class.forName("com.allevio.sdk.AuroraSdk").getDeclaredField("sInstance");
        sdk.setAccessible(true);
        sdk.set(null, null);
    }
}
