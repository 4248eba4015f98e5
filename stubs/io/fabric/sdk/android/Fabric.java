/*
 * Stand-in for Fabric, which no registry here serves. Crash reporting is a service that is not
 * rebuilt: with keeps the kits it is given, says so in the log, and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * The first call to with sets up the one instance; later calls return it unchanged.
 */
public class Fabric {

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            Log.i("Fabric", "Crash reporting is not available here; " + kits.length + " kit(s) kept, nothing is reported");
        }
        return singleton;
    }
}
