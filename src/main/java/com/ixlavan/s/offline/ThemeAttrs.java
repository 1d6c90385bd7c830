/*
 * Static helpers that read values from a context's theme. obtainStyle layers a theme over a
 * context, and the colour getters read from such a styled context through readColor, each with its
 * own fallback.
 */
package com.ixlavan.s.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme and of theme overlays such as the toolbar's.
 */
public final class ThemeAttrs
{
    private ThemeAttrs()
    {
    }

    /**
     * The resource an attribute of the theme points at, or 0.
     */
    public static int resolveId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs set, references are followed, so the id is the final resource; 0 when
        // the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context styled with the given theme over the current one.
     */
    public static Context obtainStyle(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the styled context.
     */
    public static int extractColor(Context styled)
    {
        // Falls back to a fixed colour when the theme gives none.
        return readColor(styled, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The secondary text colour of the styled context, or the given default.
     */
    public static int getInactiveColor(Context styled, int defaultColor)
    {
        return readColor(styled, android.R.attr.textColorSecondary, defaultColor);
    }

    public static int resolveColor(Context context, int attr)
    {
        // 0 when the attribute is unset.
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int defaultColor)
    {
        // A one-element array, so the colour sits at index 0; the array is recycled in finally
        // even if getColor throws.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
