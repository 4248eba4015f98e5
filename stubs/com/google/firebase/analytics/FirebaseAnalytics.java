/*
 * Stand-in for Firebase Analytics, which no registry here serves. There is no analytics service to
 * send to, so each event is written to the log (tag "FirebaseAnalytics") with its parameters, where
 * it can be seen.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * One instance per process, as with the real library.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Writes "Logging event: name, params" at info level; params may be null.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: " + name + ", " + params);
    }
}
