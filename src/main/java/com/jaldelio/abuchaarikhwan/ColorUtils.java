package com.jaldelio.abuchaarikhwan;

import android.content.Context;

/**
 * The app's accent colour and the name it shows for it.
 */
public class ColorUtils {

    public static int getAccentColor(Context context) {
        // Resolved from the theme of the given context, so two contexts with different themes can
        // give different colours.
        return ThemeUtils.getColorAttr(context, R.attr.colorAccent);
    }

    /**
     * The name shared in "Listening to …" when no track is known: the app's label.
     */
    public static String getDisplayName(Context context, int color) {
        // The result does not depend on color: it is always the application's label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
