/*
 * Base for animated loading indicators: a subclass returns its ValueAnimators from createAnimators
 * and paints in drawLoader with one shared white, filled, anti-aliased Paint. start builds the
 * animators once, attaches the listeners registered with setUpdateListener and starts them, while
 * stop strips the listeners and ends them. Bounds changes are copied into a Rect that the size and
 * centre getters read.
 */
package com.pelronor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom loader display with customized animation
 */
public abstract class LoaderDrawable extends Drawable implements Animatable {
    //存储动画对象
    private ArrayList<ValueAnimator> animators;
    /**
     * Kept apart from the animators because stopAnimators removes all update listeners;
     * startAnimators re-adds them, so a restarted animation still redraws.
     */
    private HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener>
            updateListeners = new HashMap<>();
    /**
     * Makes createAnimators run only once, even when it returned null.
     */
    private boolean animatorsCreated;

    private int alpha = 255;
    /**
     * Until the first bounds change this is a shared empty Rect, so every size and centre getter
     * returns 0.
     */
    protected Rect bounds = EMPTY_RECT;
    private static final Rect EMPTY_RECT = new Rect();
    private Paint paint;

    //初始化画笔
    public LoaderDrawable() {
        paint = new Paint();
        //画笔颜色
        paint.setColor(Color.WHITE);
        //填充
        paint.setStyle(Paint.Style.FILL);
        //抗锯齿
        paint.setAntiAlias(true);
    }

    public int getColor() {
        return paint.getColor();
    }

    //设置画笔颜色,转圈颜色默认为白色
    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * 设置动画透明度
     */
    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * 获取动画透明度
     */
    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * 绘制
     */
    @Override
    public void draw(Canvas canvas) {
        drawLoader(canvas, paint);
    }

    /**
     * 定义子类绘图的抽象方法
     */
    public abstract void drawLoader(Canvas canvas, Paint paint);

    @Override
    public void start() {
        ensureAnimators();

        // A null list from createAnimators makes start a no-op.
        if (animators == null) {
            return;
        }

        // Reads only the first animator, so a started list is not restarted; an empty list counts
        // as not started.
        if (isAnimatorStarted()) {
            return;
        }
        startAnimators();
        invalidateSelf();
    }

    private void startAnimators() {
        for (int i = 0; i < animators.size(); i++) {
            ValueAnimator animator = animators.get(i);
            ValueAnimator.AnimatorUpdateListener updateListener = updateListeners.get(animator);
            if (updateListener != null) {
                animator.addUpdateListener(updateListener);
            }
            animator.start();
        }
    }

    //动画停止时移除回调
    private void stopAnimators() {
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                // Only started animators are touched, and end sets each one to its final value.
                if (animator != null && animator.isStarted()) {
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            }
        }
    }

    private void ensureAnimators() {
        if (!animatorsCreated) {
            animators = createAnimators();
            animatorsCreated = true;
        }
    }

    @Override
    public void stop() {
        stopAnimators();
    }

    /**
     * 判断动画是否开启
     */
    private boolean isAnimatorStarted() {
        for (ValueAnimator animator : animators) {
            return animator.isStarted();
        }
        return false;
    }

    /**
     * 判断动画是否在执行
     */
    @Override
    public boolean isRunning() {
        // Like isAnimatorStarted, this answers from the first animator only, and returns false for
        // an empty list.
        for (ValueAnimator animator : animators) {
            return animator.isRunning();
        }
        return false;
    }

    public abstract ArrayList<ValueAnimator> createAnimators();

    public void setUpdateListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener updateListener) {
        // Call from createAnimators or before start, since listeners are attached only when
        // startAnimators runs.
        updateListeners.put(animator, updateListener);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        applyBounds(bounds);

    }

    public void applyBounds(Rect bounds) {
        applyBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void applyBounds(int left, int top, int right, int bottom) {
        // A new Rect is made each time, so one returned earlier by getDrawBounds keeps the old
        // values.
        bounds = new Rect(left, top, right, bottom);
    }

    public void redraw() {
        invalidateSelf();
    }

    public Rect getDrawBounds() {
        return bounds;
    }

    public int getBoundsWidth() {
        return bounds.width();
    }

    public int getBoundsHeight() {
        return bounds.height();
    }

    public int getCenterX() {
        return bounds.centerX();
    }

    public int getCenterY() {
        return bounds.centerY();
    }

    public float getExactCenterX() {
        return bounds.exactCenterX();
    }

    public float getExactCenterY() {
        return bounds.exactCenterY();
    }
}
