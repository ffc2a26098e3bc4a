/*
 * Builds rounded-rectangle GradientDrawables and combines them into StateListDrawables whose
 * pressed, enabled and fallback entries give button feedback. The color-based selectors derive a
 * pressed shade with ColorUtils.darken or pick random colors. The styleTextButton variants apply
 * an outline selector and a matching ColorStateList to a TextView. Sizes are in pixels, and the
 * short overloads fill in stroke 6 and radius 10.
 */
package com.pelronor;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

public class ShapeUtils {

    /**
     * Throwing here blocks instances even when the private constructor is reached by reflection.
     */
    private ShapeUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }


    public static GradientDrawable createRoundRect(int cornerRadius, int bgColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(bgColor);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        return drawable;
    }


    public static GradientDrawable createBorderRect(int cornerRadius, int bgColor, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(bgColor);
        drawable.setCornerRadius(cornerRadius);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        return drawable;
    }


    /**
     * States are matched in the order added: enabled and pressed, then enabled, then the empty set
     * as a catch-all. The fallback is always a gray rounded rectangle of radius 10, whatever the
     * inputs.
     */
    public static StateListDrawable createSelector(Drawable pressedDrawable, Drawable normalDrawable) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, pressedDrawable);
        bg.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        GradientDrawable defaultDrawable = createRoundRect(10, Color.GRAY);
        bg.addState(new int[]{}, defaultDrawable);
        return bg;
    }


    public static StateListDrawable createSolidSelector(int cornerRadius, int pressedColor, int normalColor) {
        GradientDrawable pressedDrawable = createRoundRect(cornerRadius, pressedColor);
        GradientDrawable normalDrawabl = createRoundRect(cornerRadius, normalColor);
        return createSelector(pressedDrawable, normalDrawabl);
    }


    public static StateListDrawable createSelectorFromColor(int cornerRadius) {
        return createSelectorFromColor(cornerRadius, ColorUtils.randomColor());
    }

    public static StateListDrawable createDefaultSelector() {
        return createSelectorFromColor(10);
    }

    /**
     * The pressed color is darken(normalColor); for example, 0xffe94339 gives pressed channels
     * 186, 53 and 45.
     */
    public static StateListDrawable createSelectorFromColor(int cornerRadius, int normalColor) {
        int pressedColor = ColorUtils.darken(normalColor);
        return createSolidSelector(cornerRadius, pressedColor, normalColor);
    }


    /**
     * Pressed and normal colors are two separate random draws, so pressed may be lighter than
     * normal.
     */
    public static StateListDrawable createSelectorFromColorAuto(int cornerRadius) {
        return createSolidSelector(cornerRadius, ColorUtils.randomColor(), ColorUtils.randomColor());
    }

    /**
     * Returns createSelectorFromColorAuto(10): a solid selector with two random colors and no
     * border.
     */
    public static StateListDrawable createDefaultOutlineSelector() {
        return createSelectorFromColorAuto(10);
    }


    /**
     * Normal is fillColor framed by strokeColor; pressed fills the whole shape with strokeColor.
     */
    public static StateListDrawable createOutlineSelector(int cornerRadius, int strokeWidth, int strokeColor, int fillColor) {
        Drawable solidDrawable = createRoundRect(cornerRadius, strokeColor);
        Drawable borderDrawable = createBorderRect(cornerRadius, fillColor, strokeColor, strokeWidth);
        return createSelector(solidDrawable, borderDrawable);
    }

    /**
     * The roles flip: normal is solid fillColor, and pressed is strokeColor filled and framed by
     * fillColor.
     */
    public static StateListDrawable createInverseSelector(int cornerRadius, int strokeWidth, int strokeColor, int fillColor) {
        Drawable solidDrawable = createBorderRect(cornerRadius, strokeColor, fillColor, strokeWidth);
        Drawable borderDrawable = createRoundRect(cornerRadius, fillColor);
        return createSelector(solidDrawable, borderDrawable);
    }

    public static StateListDrawable createDefaultInverseSelector() {
        // A random stroke of width 4 around a transparent fill, with radius 10.
        return createOutlineSelector(10, 4, ColorUtils.randomColor(), Color.TRANSPARENT);
    }


    /**
     * Text colors follow the background: white on the pressed strokeColor fill, strokeColor on the
     * normal white fill, and white when disabled. setFlags replaces the paint's whole flag set
     * with fake bold alone.
     */
    public static void styleTextButton(TextView tv, int strokeWidth, int radius, int strokeColor) {
        tv.setBackgroundDrawable(createOutlineSelector(radius, strokeWidth, strokeColor, Color.WHITE));
        tv.setTextColor(ColorUtils.createColorStateList(Color.WHITE, strokeColor));
        tv.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
    }

    public static void styleTextButton(TextView tv, int strokeWidth, int radius) {
        styleTextButton(tv, strokeWidth, radius, ColorUtils.randomColor());
    }

    public static void styleTextButton(TextView tv) {
        styleTextButton(tv, 6, 10);
    }

    public static void styleTextButton(TextView tv, int strokeColor) {
        styleTextButton(tv, 6, 10, strokeColor);
    }


    public static void styleOutlineTextButton(TextView tv, int strokeWidth, int radius, int strokeColor) {
        // Inverse look: normal is solid strokeColor with white text, and pressed is white framed
        // by strokeColor with strokeColor text.
        tv.setBackgroundDrawable(createInverseSelector(radius, strokeWidth, Color.WHITE, strokeColor));
        tv.setTextColor(ColorUtils.createColorStateList(strokeColor, Color.WHITE));
        tv.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
    }

    public static void styleOutlineTextButton(TextView tv, int strokeWidth, int radius) {
        styleOutlineTextButton(tv, strokeWidth, radius, ColorUtils.randomColor());
    }

    public static void styleOutlineTextButton(TextView tv) {
        styleOutlineTextButton(tv, 6, 10);
    }


}
