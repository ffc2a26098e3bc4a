/*
 * Loader that draws three dots in a row and pulses each between full size and 0.3 scale on its own
 * repeating animator. The start delays are staggered, so the pulse travels across the dots.
 */
package com.pelronor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class ThreeDotsDrawable extends LoaderDrawable {
    public static final float DEFAULT_SCALE = 1.0f;
    private float[] dotScales = new float[]{DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE};

    @Override
    public void drawLoader(Canvas canvas, Paint paint) {
        // The radius fits three dots plus two 4-pixel gaps into the shorter side, and x places the
        // middle dot at the centre. For 100x60 bounds, (60-8)/6 gives about 8.67, x is
        // 50-(17.33+4), about 28.67, and the middle dot lands at 28.67+17.33+4 = 50.
        float radius = (Math.min(getBoundsWidth(), getBoundsHeight()) - 8) / 6f;
        float x = getBoundsWidth() / 2 - (radius * 2 + 4);
        float y = getBoundsHeight() / 2;
        for (int i = 0; i < 3; i++) {
            canvas.save();
            float translateX = x + radius * 2 * i + i * 4;
            canvas.translate(translateX, y);
            canvas.scale(dotScales[i], dotScales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        int[] delays = {120, 240, 360};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(DEFAULT_SCALE, 0.3f, DEFAULT_SCALE);
            scaleAnim.setDuration(750);
            // -1 is ValueAnimator.INFINITE, so each dot keeps pulsing until stop ends it.
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            setUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dotScales[index] = (float) animation.getAnimatedValue();
                    redraw();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
