/*
 * Single-method callback for a click on the list item at a given position.
 */
package com.allevio.task.ui.list.callback;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, int position);
}
