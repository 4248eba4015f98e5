/*
 * Handles dragging and swiping RecyclerView rows through ItemTouchHelper. Every row can be dragged
 * up or down and swiped toward either edge. Both gestures are forwarded to the one
 * ItemMoveListener given at construction. During a swipe, onChildDraw paints a coloured
 * strip and an icon behind the row. When a gesture begins, any holder that implements
 * ItemClearable is reset.
 */
package com.allevio.task.ui.list.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.allevio.tasks.R;

public class SwipeCallback extends ItemTouchHelper.Callback {
    private ItemMoveListener listener;

    /**
     * Reused across draws; its colour is set before each fill.
     */
    Paint paint = new Paint();

    public SwipeCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView r, RecyclerView.ViewHolder viewHolder, float dX, float dY, int state, boolean active) {

        if(state == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;

            float height = (float) itemView.getBottom() - itemView.getTop();
            // The icon box side is a third of the row height, so the icon fills the middle third
            // vertically and is inset one box width from the edge: a 150px row gives a 50px icon,
            // 50px in from the side.
            float width = height / 3;
            // Swipe right
            if (dX > 0) {
                paint.setColor(Color.parseColor("#388E3C"));
                // The strip runs from the row's left edge to x = dX as the row slides right.
                RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                c.drawRect(background, paint);

                Bitmap icon = BitmapFactory.decodeResource(r.getContext().getResources(), R.drawable.ic_done_white_24dp);
                RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);
                c.drawBitmap(icon, null, icon_dest, paint);
            }
            // Swipe left
            else if (dX < 0) {
                paint.setColor(Color.parseColor("#D32F2F"));
                // The strip covers the gap opened on the right, from the right edge plus the
                // negative dX back to the right edge.
                RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                c.drawRect(background, paint);

                Bitmap icon = BitmapFactory.decodeResource(r.getContext().getResources(), R.drawable.ic_delete_white_24dp);
                RectF icon_dest = new RectF(itemView.getRight() - 2 * width, itemView.getTop() + width, itemView.getRight() - width, itemView.getBottom() - width);
                c.drawBitmap(icon, null, icon_dest, paint);
            }
            // The default drawing slides the row by dX over the strip drawn above.
            super.onChildDraw(c, r, viewHolder, dX, dY, state, active);
        }
        else {
            // Other action states, such as dragging, fall through to the default drawing.
            super.onChildDraw(c, r, viewHolder, dX, dY, state, active);
        }

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Refuses the move when the two holders' view types differ, so the listener hears nothing.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder gets the same permissions: drag UP or DOWN, swipe START or END. Both flag
        // sets are passed to makeMovementFlags().
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)  {
        // Listeners receive the swipe direction constant in the third argument, not a target
        // position.
        listener.onItemSwiped(viewHolder, viewHolder.getAdapterPosition(), direction);
    }

    /**
     * This override and the next always return true.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a non-idle state triggers clearState, so a holder is reset as a drag or swipe
        // starts; the base call still runs in every case.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemClearable) {
                ((ItemClearable) viewHolder).clearState();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
