/*
 * Stand-in for the SwipeActionAdapter list library, which no registry here serves. It keeps only
 * what MainActivity uses: it wraps a ListAdapter, lets the rows of its ListView be swiped left or
 * right, shows the background added for the direction behind the moving row, and reports the
 * swipe to its SwipeActionListener.
 */
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.EnumMap;

/**
 * Wraps each row of the given adapter in a frame that holds the swipe backgrounds behind it. A
 * horizontal drag that goes past the touch slop, and further than it goes vertically, takes the
 * gesture from the ListView and moves the row. On release the swipe is normal past a quarter of
 * the list's width and far past half of it; shorter drags snap back with no callback.
 */
public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

    private static final float NORMAL_SWIPE_FRACTION = 0.25f;
    private static final float FAR_SWIPE_FRACTION = 0.5f;
    private static final float DIMMED_ALPHA = 0.5f;

    private final ListAdapter adapter;
    private final EnumMap<SwipeDirection, Integer> backgrounds = new EnumMap<>(SwipeDirection.class);
    private SwipeActionListener listener;
    private ListView listView;
    private boolean dimBackgrounds;
    private int touchSlop;

    private SwipeRow touchedRow;
    private int touchedPosition = ListView.INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean swiping;

    /**
     * Decides and receives the swipes on the rows.
     */
    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] positionList, SwipeDirection[] directionList);
    }

    public SwipeActionAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
    }

    /**
     * Whether a background is drawn dimmed until the row passes the normal swipe distance.
     */
    public void setDimBackgrounds(boolean dimBackgrounds) {
        this.dimBackgrounds = dimBackgrounds;
    }

    /**
     * Takes the touches of the ListView that shows this adapter.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        listView.setOnTouchListener(this);
    }

    /**
     * Sets the layout shown behind a row while it is swiped in the given direction.
     */
    public void addBackground(SwipeDirection direction, int layoutResId) {
        backgrounds.put(direction, layoutResId);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    // The ListView watches the wrapped adapter itself, so its notifyDataSetChanged refreshes the list.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
        View content = adapter.getView(position, row == null ? null : row.content, parent);
        if (row == null || row.content != content) {
            row = new SwipeRow(content);
        }
        row.reset();
        row.setBackground(null);
        // Callers read the row's view holder from the tag of the view the list hands them.
        row.setTag(content.getTag());
        return row;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = event.getX();
                downY = event.getY();
                touchedPosition = listView.pointToPosition((int) downX, (int) downY);
                View child = touchedPosition == ListView.INVALID_POSITION ? null
                        : listView.getChildAt(touchedPosition - listView.getFirstVisiblePosition());
                touchedRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (touchedRow == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                if (!swiping) {
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(event.getY() - downY)) {
                        return false;
                    }
                    // The swipe takes the gesture: the list drops its pending click and long press.
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                touchedRow.move(dx, directionFor(dx));
                return true;
            case MotionEvent.ACTION_UP:
                if (!swiping) {
                    touchedRow = null;
                    return false;
                }
                SwipeDirection direction = directionFor(event.getX() - downX);
                int position = touchedPosition;
                SwipeRow row = touchedRow;
                endSwipe();
                if (direction != SwipeDirection.DIRECTION_NEUTRAL && listener != null
                        && listener.hasActions(position, direction)) {
                    listener.shouldDismiss(position, direction);
                    listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
                }
                row.reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = swiping;
                if (swiping) {
                    touchedRow.reset();
                }
                endSwipe();
                return wasSwiping;
            default:
                return swiping;
        }
    }

    private void endSwipe() {
        swiping = false;
        touchedRow = null;
        touchedPosition = ListView.INVALID_POSITION;
    }

    private SwipeDirection directionFor(float dx) {
        float distance = Math.abs(dx);
        int width = listView.getWidth();
        if (distance >= width * FAR_SWIPE_FRACTION) {
            return dx < 0 ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_FAR_RIGHT;
        } else if (distance >= width * NORMAL_SWIPE_FRACTION) {
            return dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
        }
        return SwipeDirection.DIRECTION_NEUTRAL;
    }

    /**
     * One list row: the wrapped adapter's view on top of the swipe backgrounds, which are inflated
     * when first shown.
     */
    private class SwipeRow extends FrameLayout {
        private final View content;
        private final SparseArray<View> backgroundViews = new SparseArray<>();

        SwipeRow(View content) {
            super(content.getContext());
            this.content = content;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Moves the content by dx and shows the background of the direction it is in. Before the
         * normal distance the background of the normal swipe that way is shown.
         */
        void move(float dx, SwipeDirection direction) {
            reset();
            content.setTranslationX(dx);
            boolean reached = direction != SwipeDirection.DIRECTION_NEUTRAL;
            Integer layoutResId = backgrounds.get(reached ? direction
                    : dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT);
            if (layoutResId == null) {
                return;
            }
            View shown = backgroundViews.get(layoutResId);
            if (shown == null) {
                shown = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
                backgroundViews.put(layoutResId, shown);
                addView(shown, 0);
            }
            shown.setAlpha(dimBackgrounds && !reached ? DIMMED_ALPHA : 1f);
            shown.setVisibility(View.VISIBLE);
        }

        /**
         * Puts the content back in place and hides the backgrounds.
         */
        void reset() {
            content.setTranslationX(0);
            for (int i = 0; i < backgroundViews.size(); i++) {
                backgroundViews.valueAt(i).setVisibility(View.GONE);
            }
        }
    }
}
