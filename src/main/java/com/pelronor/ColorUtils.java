/*
 * Provides static color helpers: a three-state text ColorStateList, a darkening step, a brightness
 * test and random colors. The random helpers build a fresh RandomColorGenerator on each call,
 * which clamps its range and draws each RGB channel from it on its own.
 */
package com.pelronor;

import android.content.res.ColorStateList;
import android.graphics.Color;

import java.util.Random;

public class ColorUtils {

    /**
     * Android picks the first state set that matches, so order matters: enabled and pressed gives
     * pressed, enabled alone gives normal, and the empty set catches everything else, such as
     * disabled, as white.
     */
    public static ColorStateList createColorStateList(int pressed,
                                                      int normal) {
        int[][] states = new int[3][2];
        states[0] = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
        states[1] = new int[]{android.R.attr.state_enabled};
        states[2] = new int[]{};

        int[] colors = new int[]{pressed, normal, Color.WHITE};
        return new ColorStateList(states, colors);
    }


    /**
     * Scales each RGB channel by 0.8 and truncates, keeping alpha; for 0xffe94339 the channels
     * 233, 67 and 57 become 186, 53 and 45.
     */
    public static int darken(int color) {
        float factor = 0.8f;
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }

    // Perceived brightness above 180 counts as a light color
    public static boolean isLight(int color) {
        // For 0xffe94339 the sum is about 69.7 + 39.3 + 6.5 = 115.5, so it counts as dark; pure
        // white sums to 255.
        return Color.red(color) * 0.299F + Color.green(color) * 0.587F + Color.blue(color) * 0.114F > 180.0F;
    }

    public static int randomColor(int alpha, int lower, int upper) {
        return new RandomColorGenerator(alpha, lower, upper).generate();
    }


    /**
     * Opaque color with each channel between 80 and 200 inclusive.
     */
    public static int randomColor() {
        return new RandomColorGenerator(255, 80, 200).generate();
    }

    public static class RandomColorGenerator {
        int alpha;
        int min;
        int max;

        public RandomColorGenerator(int alpha, int lower, int upper) {
            // The order check uses the raw arguments, before the setters clamp them.
            if (upper <= lower)
                throw new IllegalArgumentException("must be lower < upper");

            setAlpha(alpha);
            setMin(lower);
            setMax(upper);
        }

        public int generate() {
            // nextInt(max - min + 1) yields 0 through max - min, so with 80 and 200 each channel
            // lands in 80..200 inclusive; a new Random is made for each channel.
            int r = getMin() + new Random().nextInt(getMax() - getMin() + 1);
            int g = getMin() + new Random().nextInt(getMax() - getMin() + 1);
            int b = getMin() + new Random().nextInt(getMax() - getMin() + 1);
            return Color.argb(getAlpha(), r, g, b);
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            if (alpha > 255) alpha = 255;
            if (alpha < 0) alpha = 0;
            this.alpha = alpha;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            if (min < 0) min = 0;
            this.min = min;
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            if (max > 255) max = 255;
            this.max = max;
        }
    }


}
