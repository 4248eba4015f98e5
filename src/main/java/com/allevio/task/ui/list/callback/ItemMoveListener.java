/*
 * Receives item move reports from SwipeCallback, which calls both methods during drags and swipes.
 */
package com.allevio.task.ui.list.callback;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemMoveListener {
    void onItemMoved(RecyclerView.ViewHolder viewHolder, int position, int direction);

    void onItemRangeMoved(int fromPosition, int toPosition);
}
