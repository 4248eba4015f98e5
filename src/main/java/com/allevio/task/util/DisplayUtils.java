package com.allevio.task.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the context's display.
 */
public class DisplayUtils {

    /**
     * Rounds to the nearest pixel, e.g. 80dp at density 1.5 gives (int)(120 + 0.5) = 120.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

}
