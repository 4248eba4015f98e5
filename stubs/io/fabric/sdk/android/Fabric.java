/*
 * Stand-in for Fabric, which no registry here serves. Crash reporting is a service that is not
 * rebuilt: with says so in the log and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * The first call to with sets up the one instance; later calls return it unchanged.
 */
public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "Crash reporting is not available here; " + kits.length + " kit(s) given, nothing is reported");
        }
        return singleton;
    }
}
