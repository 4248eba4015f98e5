/*
 * Stand-in for Firebase Remote Config, which no registry here serves. It keeps the in-app defaults
 * given by setDefaults and answers getString from the active values, falling back to those
 * defaults. There is no config server to reach, so fetch completes at once with no new values, and
 * activateFetched makes that (empty) fetched set the active one.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per process, as with the real library. Values are kept as strings; getString gives
 * the active value for a key, else its default, else an empty string.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activeValues = new HashMap<>();
    /**
     * Values of the last fetch that have not been activated yet; null when there is nothing to
     * activate.
     */
    private Map<String, String> fetchedValues;
    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.configSettings = settings;
    }

    /**
     * Replaces all in-app defaults; each value is kept as its string form.
     */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public synchronized String getString(String key) {
        if (activeValues.containsKey(key)) {
            return activeValues.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                synchronized (FirebaseRemoteConfig.this) {
                    return configSettings;
                }
            }
        };
    }

    /**
     * No server can be reached here, so the fetch succeeds at once and brings no values; the cache
     * expiration has nothing to apply to.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetchedValues = new HashMap<>();
        return Tasks.forResult(null);
    }

    /**
     * Makes the values of the last fetch the active ones. Returns false when there is no fetched
     * set waiting, as when it was already activated.
     */
    public synchronized boolean activateFetched() {
        if (fetchedValues == null) {
            return false;
        }
        activeValues = fetchedValues;
        fetchedValues = null;
        return true;
    }
}
