// Stand-in for Google Mobile Ads (play-services-ads): AdSize (width and height in dp).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        // Inline adaptive banners may be as tall as the screen; the height here is that limit.
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new AdSize(width, (int) (metrics.heightPixels / metrics.density));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
