package com.jaldelio.abuchaarikhwan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values out of a context's theme.
 */
public class ThemeUtils {

    /**
     * The resource id an attribute of the theme points at, or 0 when it is not set.
     */
    public static int getThemeAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another one yields the
        // final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The original context's theme is left unchanged.
     */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Context context) {
        // Gives 0, a fully transparent colour, when the theme has no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getDimmedColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColorAttr(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Reads one attribute through a one-element array, hence index 0. The TypedArray is recycled
     * even when getColor throws.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
