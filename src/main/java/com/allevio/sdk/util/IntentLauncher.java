/*
 * Starts SDK screens by wrapping an action-only Intent in a PendingIntent for an activity and
 * sending it at once from the caller's context. One lazily created instance is shared through
 * getInstance. launchSupport uses a fixed action string, while launchHome builds its action from
 * the host app's package name.
 */
package com.allevio.sdk.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allevio.sdk.appinfo.AppInfo;

/**
 * Class to launch intents
 */
public class IntentLauncher {

    private static IntentLauncher instance;

    private IntentLauncher() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static IntentLauncher getInstance() {
        if (instance == null) {
            instance = new IntentLauncher();
        }
        return instance;
    }

    /**
     * Method to launch the support screen
     *
     * @param context of the activity calling this method
     */
    public void launchSupport(Context context) {
        Intent intent = new Intent("com.allevio.aurorasdk.SUPPORT");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 22,
                intent, 0);
        try {
            // A cancelled PendingIntent is only printed as a stack trace, so the caller is not
            // told whether the screen opened.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to launch the home activity
     *
     * @param context of the activity calling this method
     */
    public void launchHome(Context context) {
        // A host package named p gives the action p.aurorasdk.HOME, so the home screen is matched
        // per app rather than by one fixed string.
        String action = AppInfo.getPackageName(context) + ".aurorasdk.HOME";
        Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 22,
                intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

}
