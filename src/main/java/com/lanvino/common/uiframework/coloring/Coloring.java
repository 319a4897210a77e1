package com.lanvino.common.uiframework.coloring;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Colour helpers for branding: decoding colour settings, contrast colours, and drawables and
 * colour lists that change when pressed.
 */
public class Coloring
{
    private static final int[] PRESSED_STATES = {android.R.attr.state_pressed};
    private static final int[] SELECTED_STATES = {android.R.attr.state_selected};
    private static final int[] DEFAULT_STATES = {};
    private static final float LIGHTEN_DARKEN_AMOUNT = 0.2f;

    /**
     * The colour of a colour setting ("#RRGGBB" or "#AARRGGBB"; the "#" may be left out).
     *
     * @throws IllegalArgumentException when the text is not a colour
     */
    public static int decodeColor(String color)
    {
        String text = color.trim();
        return Color.parseColor(text.startsWith("#") ? text : "#" + text);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color)
    {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour moved a fifth of the way to white. */
    public static int lightenColor(int color)
    {
        return ColorUtils.blendARGB(color, Color.WHITE, LIGHTEN_DARKEN_AMOUNT);
    }

    /** The colour moved a fifth of the way to black. */
    public static int darkenColor(int color)
    {
        return ColorUtils.blendARGB(color, Color.BLACK, LIGHTEN_DARKEN_AMOUNT);
    }

    /** A background of the normal colour that shows the pressed colour when pressed or selected. */
    public static Drawable createBackgroundDrawable(int normalColor, int pressedColor)
    {
        return createBackgroundDrawable(normalColor, pressedColor, null);
    }

    /** As above, with the given bounds (none when null). */
    public static Drawable createBackgroundDrawable(int normalColor, int pressedColor, Rect bounds)
    {
        StateListDrawable res = new StateListDrawable();
        res.addState(PRESSED_STATES, new ColorDrawable(pressedColor));
        res.addState(SELECTED_STATES, new ColorDrawable(pressedColor));
        res.addState(DEFAULT_STATES, new ColorDrawable(normalColor));
        if (bounds != null)
            res.setBounds(bounds);
        return res;
    }

    /**
     * The normal colour, and when pressed or selected the contrast colour of the pressed
     * background, so the text stays readable on it.
     */
    public static ColorStateList createContrastStateColors(int normalColor, int pressedBackgroundColor)
    {
        int pressed = getContrastColor(pressedBackgroundColor);
        return new ColorStateList(new int[][]{PRESSED_STATES, SELECTED_STATES, DEFAULT_STATES},
                new int[]{pressed, pressed, normalColor});
    }

    /** A tinted wrapper of (a mutated copy of) the drawable; null for none (a menu item without icon). */
    public static Drawable colorDrawableWrap(Drawable drawable, ColorStateList colors)
    {
        if (drawable == null) {
            return null;
        }
        Drawable res = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(res, colors);
        return res;
    }

    /** The drawable tinted with the colour. */
    public Drawable colorDrawable(Drawable drawable, int color)
    {
        return colorDrawableWrap(drawable, ColorStateList.valueOf(color));
    }

    /**
     * The drawable tinted with the normal colour, and when pressed with the contrast colour of
     * the pressed background.
     */
    public Drawable createStateListDrawableWithContrastTintWhenClicked(int normalColor, int backgroundOnTouchColor, Drawable drawable)
    {
        return colorDrawableWrap(drawable, createContrastStateColors(normalColor, backgroundOnTouchColor));
    }

    /**
     * The drawable tinted with the contrast colour of the normal background, and when pressed
     * with the contrast colour of the pressed background.
     */
    public Drawable createStateListDrawableWithContrastTintBothForNormalAndWhenClicked(int normalColor, int backgroundOnTouchColor, Drawable drawable)
    {
        return colorDrawableWrap(drawable, createContrastStateColors(getContrastColor(normalColor), backgroundOnTouchColor));
    }
}
