/*
 * Holds a static view-flag helper whose body ignores all of its arguments.
 */
package com.allevio.task.util;

import android.view.View;

public class ViewUtils {

    public static void setViewFlag(View view, String flag, boolean enabled) {
        // Intentionally does nothing.
    }

}
