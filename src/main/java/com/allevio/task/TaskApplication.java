/*
 * Runs app-wide startup: keeps a static handle to the first instance, then sets up crash
 * reporting, the task database and preferences, which every later step reads. Daily alarms are
 * scheduled when the stored alarm flag is false or the stored version code is below 15100.
 * Remote-config settings and in-app defaults are then registered, with the structured defaults
 * stored as JSON strings. If a widget category is stored, a refresh broadcast redraws the
 * home-screen widget, and the SDK is configured last.
 */
package com.allevio.task;

import android.app.Application;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.allevio.sdk.AuroraSdk;
import com.allevio.task.appwidget.TaskListWidgetProvider;
import com.allevio.task.data.TaskDatabase;
import com.allevio.task.receiver.DailyNotificationReceiver;
import com.allevio.task.util.prefs.PrefsManager;
import com.allevio.tasks.R;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskApplication extends Application {

    private static final String tag = TaskApplication.class.getSimpleName();

    /**
     * Null until onCreate runs, so getInstance callers that run earlier get null.
     */
    private static TaskApplication instance = null;

    public static TaskApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first Application object is kept.
        if (instance == null) {
            instance = this;
        }

        Fabric.with(this, new Crashlytics());
        TaskDatabase.initDatabase(this);
        // Must come before every PrefsManager.getInstance() call below.
        PrefsManager.init(this, tag);

        // Nothing in this method writes this flag, so it stays false here until other code sets
        // it.
        boolean alarmStarted = PrefsManager.getInstance().getBoolean("alarm_started", false);

        // A missing key reads as 0, which is below 15100, so a fresh install always reschedules
        // the alarms.
        int existingVersionCode = PrefsManager.getInstance().getInt("app_version", 0);

        // Example: a stored version of 15000 reschedules and stores 15100, and the next launch
        // with the flag true skips scheduling; with the flag false it reschedules on every launch
        // whatever the version.
        if (!alarmStarted || (existingVersionCode < 15100)) {
            DailyNotificationReceiver dailyNotificationReceiver = new DailyNotificationReceiver();
            dailyNotificationReceiver.scheduleDailyAlarms(this);

            // Update the shared preferences with the current version code
            if (existingVersionCode < 15100) {
                // Runs only inside the scheduling branch, so a missing alarm flag alone never
                // changes the stored version.
                PrefsManager.getInstance().putInt("app_version", 15100);
            }
        }

        //Set Firebase config default values
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        settingsBuilder.setDeveloperModeEnabled(false);
        final FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
        remoteConfig.setConfigSettings(configSettings);

        // set in-app defaults
        Map<String, Object> remoteConfigDefaults = new HashMap();

        try {
            // Each JSON literal is parsed and then re-serialised with toString, so the stored
            // default is a compact JSON string that readers must parse again.
            JSONObject greetingMsgObj = new JSONObject("{\n" +
                    "  \"mrng_notifi_msg\" : [\n" +
                    "        \"Good Morning..! it's good time to create your today task\",\n" +
                    "        \"Good Morning..! Make your day productive by adding task\"\n" +
                    "  ],\n" +
                    "  \n" +
                    "  \"evn_notifi_msg\" : [\n" +
                    "        \"Good Evening..! I hope you've wonderful day it's time to update the task\",\n" +
                    "        \"Good Evening..! It's time to check the task you completed today\"\n" +
                    "    ]\n" +
                    "}");

            remoteConfigDefaults.put("greeting_msg", greetingMsgObj.toString());

            JSONObject appListObj = new JSONObject("{\n" +
                    "    \"appsList\": [\n" +
                    "        {\"appName\" : \"Brightline\",\n" +
                    "            \"appImage\" : \"\",\n" +
                    "            \"appStoreUrl\" : \"https://store.example/app/brightline\"\n" +
                    "        },\n" +
                    "        {\"appName\" : \"Sparrow\",\n" +
                    "            \"appImage\" : \"\",\n" +
                    "            \"appStoreUrl\" : \"https://store.example/app/sparrow\"\n" +
                    "        },\n" +
                    "        {\"appName\" : \"Ride Finder Passenger\",\n" +
                    "            \"appImage\" : \"\",\n" +
                    "            \"appStoreUrl\" : \"https://store.example/app/ride-finder\"\n" +
                    "        },\n" +
                    "        {\"appName\" : \"Ride Finder Driver\",\n" +
                    "            \"appImage\" : \"\",\n" +
                    "            \"appStoreUrl\" : \"https://store.example/app/ride-finder-driver\"\n" +
                    "        },\n" +
                    "        {\"appName\" : \"Telco Connect\",\n" +
                    "            \"appImage\" : \"\",\n" +
                    "            \"appStoreUrl\" : \"https://store.example/app/telco-connect\"\n" +
                    "        }\n" +
                    "    ]\n" +
                    "}");

            remoteConfigDefaults.put("apps_list", appListObj.toString());

            // A plain text default, not JSON.
            remoteConfigDefaults.put("app_list_title", "More apps from Example Studio");

            JSONObject appDefaultConfigObj = new JSONObject("{\"analytics_enabled\" : true," +
                    "\"show_about_allevio_view\" : true," +
                    "\"show_about_feedback_view\" : true," +
                    "\"daily_greeting_notification_enabled\" : true }");
            remoteConfigDefaults.put("app_default_config", appDefaultConfigObj.toString());

            // Reached only if all three parses succeed; a JSONException skips setDefaults, so none
            // of the defaults put above is registered.
            remoteConfig.setDefaults(remoteConfigDefaults);
        } catch (JSONException ex) {

        }

        // -1 is written when the last widget is removed, and 1 to 4 select a task category.
        int lastSourceCategory = PrefsManager.getInstance().getInt("widget_category_list", -1);
        if (lastSourceCategory != -1) {
            // The refresh intent names the widget provider as its component, so it reaches only
            // that receiver.
            Intent widgetUpdateIntent = TaskListWidgetProvider.getRefreshIntent(this, lastSourceCategory);
            sendBroadcast(widgetUpdateIntent);
        }

        // Runs after remote config and the widget refresh, so a failure above does not skip these
        // calls unless it throws.
        // initialize resets the SDK theme, so it runs before setTheme below.
        AuroraSdk.getInstance().initialize(this);
        AuroraSdk.getInstance().setShakeEnabled(false);
        AuroraSdk.getInstance().setTheme(R.style.AppTheme_AuroraTheme);
    }
}
