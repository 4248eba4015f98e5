/*
 * Sends drag events from a set of registered views to one delegate listener. addTargetViews
 * installs this dispatcher as each view's drag listener. On API level N and above, each event is
 * also passed to every registered ancestor of the receiving view, but only the receiving view's
 * delegate result is returned.
 */
package com.allevio.task.util;

import android.os.Build;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

public class DragEventDispatcher implements View.OnDragListener {
    private ArrayList<View> targetViews = new ArrayList<>();
    private View.OnDragListener delegate;

    public DragEventDispatcher addTargetViews(View... views) {
        for (View view : views) {
            targetViews.add(view);
            view.setOnDragListener(this);
        }
        return this;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        // Below API level N, the event goes only to the view that received it, with no walk up the
        // ancestors.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return delegate.onDrag(view, dragEvent);
        }
        boolean result = delegate.onDrag(view, dragEvent);
        // Also forward the event to registered ancestors of the view
        ViewParent parent = view.getParent();
        // The walk stops at the first parent that is not a View. Return values for ancestors are
        // ignored.
        while (parent != null) {
            if (parent instanceof View) {
                View parentView = (View) parent;
                if (targetViews.contains(parentView)) {
                    delegate.onDrag(parentView, dragEvent);
                }
            } else {
                break;
            }
            parent = parent.getParent();
        }
        return result;
    }

    /**
     * Must be set before any drag event reaches a registered view, because onDrag calls the
     * delegate on every event.
     */
    public void setDelegate(View.OnDragListener onDragListener) {
        delegate = onDragListener;
    }

}
