/*
 * Draws a filled circle centered in its bounds, with a radius of maxRadius times waveScale and an
 * opacity of alpha. start builds two animators that run together and repeat without end: one grows
 * waveScale from 0 to 1 and the other fades alpha from 255 to 0 over the same duration, so the
 * circle expands while it fades out. The animators reach the fields by property name through the
 * setWaveScale and setAlpha setters, and each setter invalidates the drawable so the new frame is
 * drawn.
 */
package com.allevio.task.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

public class WaveDrawable extends Drawable {

    private static final long DEF_DURATION = 2000L;

    private AnimatorSet animatorSet;

    private Paint paint;
    private Animator animator;
    protected int alpha;
    private long duration = DEF_DURATION;
    private int color;
    private int maxRadius;
    private Interpolator scaleInterpolator;
    private Interpolator alphaInterpolator;
    protected float waveScale;

    public WaveDrawable(int color, int maxRadius) {
        this.color = color;
        this.maxRadius = maxRadius;
        this.waveScale = 0f;
        this.alpha = 255;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animatorSet = new AnimatorSet();
    }

    private Animator createAnimatorSet() {
        // The property name "waveScale" resolves to setWaveScale, so renaming that method stops
        // this animation.
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(this, "waveScale", 0f, 1F);
        scaleAnimator.setDuration(duration);
        if (scaleInterpolator != null) {
            scaleAnimator.setInterpolator(scaleInterpolator);
        }
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        // Resolves to the public setAlpha override below.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, "alpha", 0xff, 0);
        alphaAnimator.setDuration(duration);
        if (alphaInterpolator != null) {
            alphaAnimator.setInterpolator(alphaInterpolator);
        }
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(ObjectAnimator.INFINITE);
        animatorSet.playTogether(scaleAnimator, alphaAnimator);
        return animatorSet;
    }

    /**
     * Read only when start builds the animators, so it must be set before start to take effect.
     */
    public void setScaleInterpolator(Interpolator scaleInterpolator) {
        this.scaleInterpolator = scaleInterpolator;
    }

    public void setWaveScale(float waveScale) {
        this.waveScale = waveScale;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);

        // Example: maxRadius 100 at waveScale 0.25 draws a circle of radius 25.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), maxRadius * waveScale, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    public void start() {
        animator = createAnimatorSet();
        animator.start();
    }
}
