/*
 * Receives the row moves and swipes that SwipeCallback reports.
 */
package com.allevio.task.ui.list.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemMoveListener {
    void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position, int direction);

    void onItemMoved(int fromPosition, int toPosition);
}
