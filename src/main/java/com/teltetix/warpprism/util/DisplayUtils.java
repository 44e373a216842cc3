/*
 * Converts dp to pixels and reports the screen size for an activity, remembering the last UI
 * visibility flags so that later getScreenRect calls reuse them.
 */
package com.teltetix.warpprism.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DisplayUtils {
    public static int dpToPx(Activity activity, int dp) {
        Resources r = activity.getResources();
        // applyDimension multiplies by the display density and the cast truncates, so 10 dp gives
        // 15 px at density 1.5 and 13 px at density 1.33.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()
        );
    }

    /**
     * Static, so it is shared by every activity; it stays 0 until getScreenRectForFlags runs, and
     * 0 selects the app-area size.
     */
    private static int lastFlags = 0;

    public static Rect getScreenRect(Activity activity) {
        return getScreenRectForFlags(activity, lastFlags);
    }

    public static Rect getScreenRectForFlags(Activity activity, int flags) {
        lastFlags = flags;
        // a hidden navigation bar selects the real display size instead of the app area
        if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
    }
}
