/*
 * Base dialog fragment that lets subclasses detect Samsung devices running an SDK level from
 * Lollipop through Lollipop MR1, inclusive at both ends, using the manufacturer string.
 */
package com.allevio.task.ui.widget;

import android.os.Build;

public class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    private boolean isSdkVersionInRange(final int minSdk, final int maxSdk) {
        return Build.VERSION.SDK_INT >= minSdk && Build.VERSION.SDK_INT <= maxSdk;
    }

    protected boolean isSamsungLollipopDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkVersionInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }
}
