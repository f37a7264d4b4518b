// Stand-in for the ads SDK's AdSize (no registry here serves the SDK): a width and a height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** a width that stands for the full width of the screen */
    public static final int FULL_WIDTH = -1;

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as asked and, in this stand-in, always 50dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
