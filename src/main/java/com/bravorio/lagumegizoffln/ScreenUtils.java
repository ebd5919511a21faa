package com.bravorio.lagumegizoffln;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * The width in pixels that a column layout is made for: the screen's width when held upright.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isColumnAdjustable(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustable);
    }
}
