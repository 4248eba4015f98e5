/*
 * Draws one filled circle per ViewPager page in a centered horizontal row, with the current page
 * in the selected color and the rest in the unselected color. Colors, radius, paddings and spacing
 * come from XML attributes, with dp defaults. setViewPager registers the view as a page listener,
 * reads the page count and computes the row width, which onMeasure then uses as the desired width.
 * Each page selection stores the index and triggers a redraw, and no dots appear until
 * setViewPager runs, since the count starts at zero.
 */
package com.allevio.task.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.allevio.task.R;

/**
 * View for rendering ViewPager circle indicator dots.
 */

public class CirclePagerIndicator extends View implements ViewPager.OnPageChangeListener {

    private Paint selectedPaint;
    private Paint unselectedPaint;
    private int selectedColor;
    private int unselectedColor;
    private int radius;
    private int bottomPadding;
    private int topPadding;
    private int spacing;
    /**
     * Measured width, saved in onMeasure so drawDots can center the row inside it.
     */
    private int width = 0;
    /**
     * Total width of all dots plus the gaps between them; zero until setViewPager runs.
     */
    private int contentWidth = 0;
    private int pageCount = 0;
    private int currentPage = 0;

    public CirclePagerIndicator(Context context) {
        this(context, null);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CirclePagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CirclePagerIndicator,
                0, 0);

        // The typed array is recycled in finally, so it is released even if reading an attribute
        // throws.
        try {
            selectedColor = a.getColor(R.styleable.CirclePagerIndicator_cpi_selectedColor, Color.BLACK);
            unselectedColor = a.getColor(R.styleable.CirclePagerIndicator_cpi_unselectedColor, Color.WHITE);
            radius = (int) a.getDimension(R.styleable.CirclePagerIndicator_cpi_radius, dpToPx(context, 6.0F));
            bottomPadding = (int) a.getDimension(R.styleable.CirclePagerIndicator_cpi_bottomPadding, dpToPx(context, 2.0F));
            topPadding = (int) a.getDimension(R.styleable.CirclePagerIndicator_cpi_topPadding, dpToPx(context, 2.0F));
            spacing = (int) a.getDimension(R.styleable.CirclePagerIndicator_cpi_spacing, dpToPx(context, 16.0F));

        } finally {
            a.recycle();
        }

        // Must come after the attributes are read, because the paints take the colors just read.
        initPaints();
    }

    private void initPaints() {
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(selectedColor);
        selectedPaint.setStyle(Paint.Style.FILL);

        // Copies antialiasing and fill style from the selected paint, so only the color differs.
        unselectedPaint = new Paint(selectedPaint);
        unselectedPaint.setColor(unselectedColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDots(canvas);
    }

    private void drawDots(Canvas canvas) {
        // Example: width 200, contentWidth 136, radius 12 and spacing 32 give startX 32 and dot
        // centers at 44, 100 and 156.
        int startX = (width - contentWidth) / 2;
        int startY = radius;

        int currentX = startX + radius;
        for (int i = 0; i < pageCount; i++) {
            boolean isPageSelected = currentPage == i;
            canvas.drawCircle(currentX, startY, radius, isPageSelected ? selectedPaint : unselectedPaint);

            currentX += radius * 2 + spacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = measureHeight(heightMeasureSpec);
        width = measureWidth(widthMeasureSpec);
        setMeasuredDimension(width, desiredHeight);

    }

    private int measureHeight(int measureSpec) {
        final int desired = radius * 2 + topPadding + bottomPadding;
        return measureSize(measureSpec, desired);
    }

    private int measureWidth(int measureSpec) {
        return measureSize(measureSpec, contentWidth);
    }

    /**
     * AT_MOST caps the desired size at the parent's limit, EXACTLY takes the parent's size as is,
     * and UNSPECIFIED yields the desired size.
     */
    private int measureSize(int measureSpec, int desired) {
        int result;
        final int specSize = MeasureSpec.getSize(measureSpec);
        final int specMode = MeasureSpec.getMode(measureSpec);

        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = Math.min(desired, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                result = desired;
        }

        return result;

    }

    /**
     * Requires the pager to already have an adapter. Example: three pages with radius 12 and
     * spacing 32 give contentWidth 12*2*3 + 32*2 = 136.
     */
    public void setViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(this);
        pageCount = viewPager.getAdapter().getCount();
        contentWidth = radius * 2 * pageCount + spacing * (pageCount - 1);
        // contentWidth changed, so the view is measured again as well as redrawn.
        requestLayout();
        postInvalidate();
    }

    /**
     * Dots change only on page selection, so scroll progress is ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        postInvalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 6dp at density 2.625 is 15.75,
     * then 16.25, giving 16.
     */
    private int dpToPx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
