/*
 * Stand-in for the FAB-transition SheetLayout library, which no registry here serves. It keeps
 * only what MainActivity uses: a sheet in the colour given by setColor that grows out of the FAB
 * on expandFab, shrinks back on contractFab, and reports the end of each animation.
 */
package com.github.fabtransitionactivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout holding one full-size sheet view. The sheet is hidden until the FAB expands, then
 * scales up from the FAB's centre; contracting scales it back down and hides it again.
 */
public class SheetLayout extends FrameLayout {

    private static final long ANIMATION_DURATION = 300;

    private final View sheet;
    private View fab;
    private boolean expanded;
    private Animator animator;
    private OnFabAnimationEndListener listener;

    /**
     * Called when an expand or contract animation has ended.
     */
    public interface OnFabAnimationEndListener {
        void onFabAnimationEnd();
    }

    public SheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sheet = new View(context);
        sheet.setVisibility(View.INVISIBLE);
        // The shown sheet takes the touches, so nothing under it reacts while it covers the screen.
        sheet.setClickable(true);
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the view the sheet grows from and shrinks back to.
     */
    public void setFab(View fab) {
        this.fab = fab;
    }

    /**
     * Sets the sheet's colour.
     */
    public void setColor(int color) {
        sheet.setBackgroundColor(color);
    }

    public void setFabAnimationEndListener(OnFabAnimationEndListener listener) {
        this.listener = listener;
    }

    public boolean isFabExpanded() {
        return expanded;
    }

    /**
     * Shows the sheet, growing it out of the FAB.
     */
    public void expandFab() {
        expanded = true;
        sheet.setVisibility(View.VISIBLE);
        animateSheet(0f, 1f);
    }

    /**
     * Shrinks the sheet back into the FAB and hides it.
     */
    public void contractFab() {
        expanded = false;
        animateSheet(1f, 0f);
    }

    private void animateSheet(float from, float to) {
        if (animator != null) {
            // The earlier animation is dropped without reporting its end.
            animator.removeAllListeners();
            animator.cancel();
        }
        placePivotOnFab();
        animator = ObjectAnimator.ofPropertyValuesHolder(sheet,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to),
                PropertyValuesHolder.ofFloat(View.ALPHA, from, to));
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (!expanded) {
                    sheet.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    listener.onFabAnimationEnd();
                }
            }
        });
        animator.start();
    }

    /**
     * Puts the sheet's scaling pivot on the FAB's centre, or on the sheet's centre without a FAB.
     */
    private void placePivotOnFab() {
        if (fab == null) {
            sheet.setPivotX(sheet.getWidth() / 2f);
            sheet.setPivotY(sheet.getHeight() / 2f);
            return;
        }
        int[] fabLocation = new int[2];
        int[] sheetLocation = new int[2];
        fab.getLocationInWindow(fabLocation);
        sheet.getLocationInWindow(sheetLocation);
        sheet.setPivotX(fabLocation[0] - sheetLocation[0] + fab.getWidth() / 2f);
        sheet.setPivotY(fabLocation[1] - sheetLocation[1] + fab.getHeight() / 2f);
    }
}
