package com.pelronor.hybird.md.engine.ui.mob.ripple;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 加载页背景：自中心向外扩散的波纹
 */
public class RippleBackground extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ripple;
    private ObjectAnimator animator;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.parseColor("#3303a9f4"));
    }

    public void setRipple(float ripple) {
        this.ripple = ripple;
        invalidate();
    }

    public float getRipple() {
        return ripple;
    }

    public void startRippleAnimation() {
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(this, "ripple", 0f, 1f);
            animator.setDuration(3000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float max = Math.max(getWidth(), getHeight()) / 2f;
        paint.setAlpha((int) (0x66 * (1 - ripple)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * ripple, paint);
    }
}
