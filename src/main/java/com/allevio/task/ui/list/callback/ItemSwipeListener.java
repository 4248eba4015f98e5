/*
 * Single-method callback that receives the view holder of a swiped row.
 */
package com.allevio.task.ui.list.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemSwipeListener {
    void onItemSwiped(RecyclerView.ViewHolder viewHolder);
}
