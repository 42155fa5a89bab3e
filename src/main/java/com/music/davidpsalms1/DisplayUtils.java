/*
 * Reads the screen size class and width from the context's resources for layout choices.
 */
package com.music.davidpsalms1;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True on screens of the large and xlarge size classes. */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits, and since the size constants rise from small to
        // xlarge, the comparison accepts large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display width in density-independent pixels: on a dense screen it is less than the
     * width of a full-width view in pixels, so ColumnGridLayoutManager's target column gets
     * narrower and columns are added.
     */
    static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 pixels at density 3.0 gives 360.
        return Math.round(metrics.widthPixels / metrics.density);
    }
}
