/*
 * Stand-in for the info object of Firebase Remote Config (no registry here serves the library);
 * it gives the settings the config was set up with.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {

    FirebaseRemoteConfigSettings getConfigSettings();
}
