/*
 * Stand-in for Crashlytics, which no registry here serves. Crash reporting is not rebuilt, so this
 * kit only lets Fabric.with be called as the app does.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
