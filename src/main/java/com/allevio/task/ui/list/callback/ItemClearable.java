/*
 * Lets a view holder reset itself when a drag or swipe starts on it.
 */
package com.allevio.task.ui.list.callback;

public interface ItemClearable {
    void clearState();
}
