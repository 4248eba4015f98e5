/*
 * Single-method callback that receives the view holder of a row whose drag starts.
 */
package com.allevio.task.ui.list.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemSwipeListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
