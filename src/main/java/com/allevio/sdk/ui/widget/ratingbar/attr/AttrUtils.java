/*
 * Looks up one color attribute in the context's theme, returning 0 if unset, and always recycles
 * the TypedArray.
 */
package com.allevio.sdk.ui.widget.ratingbar.attr;

import android.content.Context;
import android.content.res.TypedArray;

public class AttrUtils {
  public static int resolveColor(int attr, Context context) {
    TypedArray ta = context.obtainStyledAttributes(new int[] { attr });

    try {
      return ta.getColor(0, 0);
    } finally {
      ta.recycle();
    }
  }
}
