package com.allevio.task.ui.widget;

import android.os.Build;

public class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Both bounds are inclusive.
     */
    private boolean isSdkVersionInRange(final int minimumFroyo, final int maximumJelly) {
        return Build.VERSION.SDK_INT >= minimumFroyo && Build.VERSION.SDK_INT <= maximumJelly;
    }

    protected boolean isSamsungLollipopDevice() {
        // True only for Samsung devices on API 21 or 22.
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkVersionInRange(21, 22);
    }
}
